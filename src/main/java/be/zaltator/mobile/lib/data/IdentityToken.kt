/*
 * Wraps one nullable identity token string as an immutable value.
 */
package be.zaltator.mobile.lib.data

data class IdentityToken(
    val identityToken: String?
)
