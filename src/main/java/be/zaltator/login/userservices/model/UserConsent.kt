package be.zaltator.login.userservices.model

import android.os.Parcel
import android.os.Parcelable

import be.zaltator.login.userservices.ext.KParcelable

/**
 * A consent of the user, identified by its code, with its status and claims.
 *
 * **Parcelization**
 * - Implements [KParcelable]
 *
 * @see fromParcel
 * @see android.os.Parcelable
 */
data class UserConsent
constructor(
        val code: String?,
        val status: String?,
        val claims: List<String>?
) : KParcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(code)
        dest.writeString(status)
        // A null list is written as length -1.
        dest.writeStringList(claims)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserConsent> = UserConsentCreator(UserConsent.Companion)

        internal fun fromParcel(parcel: Parcel): UserConsent =
                UserConsent(
                        code = parcel.readString(),
                        status = parcel.readString(),
                        // Length -1 reads back as null.
                        claims = parcel.createStringArrayList()
                )
    }
}
