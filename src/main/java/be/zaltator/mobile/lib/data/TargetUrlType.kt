/*
 * Wraps a stream type string such as "mpeg_dash", usually inlined without boxing.
 */
package be.zaltator.mobile.lib.data

@JvmInline
value class TargetUrlType(val value: String)
