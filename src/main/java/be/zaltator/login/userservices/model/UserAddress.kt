/*
 * Stores an address with nullable fields and makes it an Android Parcelable. writeToParcel writes
 * the three strings, then a flag int. UserAddressCreator reads them back through the companion's
 * fromParcel in the same order.
 */
package be.zaltator.login.userservices.model

import android.os.Parcel
import android.os.Parcelable

import be.zaltator.login.userservices.ext.KParcelable

data class UserAddress
constructor(
        val locality: String?,
        val postalCode: String?,
        val country: String?,
        val countryVerified: Boolean?
) : KParcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(locality)
        dest.writeString(postalCode)
        dest.writeString(country)
        // A null countryVerified is written as 0, just like false.
        dest.writeInt(if (countryVerified == true) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserAddress> = UserAddressCreator(UserAddress.Companion)

        internal fun fromParcel(parcel: Parcel): UserAddress =
                UserAddress(
                        locality = parcel.readString(),
                        postalCode = parcel.readString(),
                        country = parcel.readString(),
                        countryVerified = parcel.readInt() != 0
                )
    }
}
