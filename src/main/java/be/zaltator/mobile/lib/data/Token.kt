/*
 * Holds a player token with its expiry date, checked against the clock on each read.
 */
package be.zaltator.mobile.lib.data

import java.util.Date

data class Token(
    val vrtPlayerToken: String,
    val expirationDate: Date
) {
    /**
     * An expiry exactly equal to now counts as not fresh.
     */
    val isFresh get() = expirationDate.after(Date())
}
