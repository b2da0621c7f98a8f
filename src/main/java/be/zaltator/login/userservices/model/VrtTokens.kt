/*
 * Holds access, refresh, ID and optional video tokens with expiry and scope, and copies them
 * through an Android Parcel in one fixed field order.
 */
package be.zaltator.login.userservices.model

import android.os.Parcel
import be.zaltator.login.userservices.ext.KParcelable
import be.zaltator.login.userservices.ext.parcelableCreator

data class VrtTokens(
    val accessToken: String,
    val tokenType: String,
    val refreshToken: String,
    val expiresIn: Long,
    val idToken: String,
    val videoToken: String?,
    val scope: String?
): KParcelable {

    /**
     * Splits scope on single spaces, so "openid profile" gives two entries, a double space gives
     * an empty entry, and a null scope gives an empty list.
     */
    fun scopes(): List<String>{
        return scope?.split(" ") ?: listOf()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(accessToken)
            writeString(tokenType)
            writeString(refreshToken)
            writeLong(expiresIn)
            writeString(idToken)
            writeString(videoToken)
            writeString(scope)
        }
    }

    companion object {
        @JvmField
        val CREATOR = parcelableCreator(::fromParcel)

        /**
         * Non-null fields use !!, so a parcel holding null at those positions throws here.
         */
        private fun fromParcel(parcel: Parcel): VrtTokens = with(parcel) {
            VrtTokens(
                accessToken = readString()!!,
                tokenType = readString()!!,
                refreshToken = readString()!!,
                expiresIn = readLong(),
                idToken = readString()!!,
                videoToken = readString(),
                scope = readString()
            )
        }
    }
}
