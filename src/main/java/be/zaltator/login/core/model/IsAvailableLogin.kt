/*
 * Wraps a nullable availability flag that may be true, false or null.
 */
package be.zaltator.login.core.model

data class IsAvailableLogin(val isAvailable: Boolean?)
