/*
 * Keeps a strength rule's regex and weight as raw server strings and converts them on each read.
 */
package be.zaltator.login.userservices.model

import com.google.gson.annotations.SerializedName

data class StrengthRule
constructor(
        @SerializedName("regex")
        val rawRegex: String,
        @SerializedName("weight")
        val rawWeight: String
) {

    val regex: String
        get() = rawRegex.sanitizeServerRegex()

    // toInt throws NumberFormatException when rawWeight is not a plain integer, for example "3a".
    val weight: Int
        get() = rawWeight.toInt()
}
