/*
 * Validation rules for one account field: an optional minimum length, a server regex and their
 * error messages.
 */
package be.zaltator.login.userservices.model

import com.google.gson.annotations.SerializedName

data class AccountRules(
    val minLength: Int?,
    @SerializedName("regex") val rawRegex: String,
    val errorMinLength: String?,
    val errorRegex: String,
) {
    /**
     * Recomputed on every access; for example, "/^a+$/" becomes "^a+$".
     */
    val regex: String
        get() = rawRegex.sanitizeServerRegex()
}
