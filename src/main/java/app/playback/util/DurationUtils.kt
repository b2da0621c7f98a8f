/*
 * Converts millisecond counts to fractional seconds, for example 2500 to 2.5.
 */
package app.playback.util

fun Long.millisToSeconds(): Double = this / 1000.0

fun Int?.nullableMillisToSeconds(): Double? = this?.let { this / 1000.0 }
