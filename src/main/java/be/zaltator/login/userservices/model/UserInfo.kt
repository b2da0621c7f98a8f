/*
 * Carries a user's profile fields, including an optional address and consent list, and flattens
 * them to an Android Parcel and back. writeToParcel and fromParcel must handle the fields in
 * exactly the same order, because the parcel holds no field names; CREATOR hands fromParcel to the
 * platform so it can rebuild instances.
 */
package be.zaltator.login.userservices.model

import android.os.Parcel
import be.zaltator.login.userservices.ext.KParcelable
import be.zaltator.login.userservices.ext.parcelableCreator

data class UserInfo(
    val sub: String?,
    val givenName: String?,
    val familyName: String?,
    val gender: String?,
    val birthdate: String?,
    val picture: String?,
    val email: String?,
    val address: UserAddress?,
    val marketingId: String?,
    val consents: List<UserConsent>?,
    val nationality: String?,
    val nationalityVerified: Boolean?
): KParcelable {

    /**
     * Field order here is the format that fromParcel reads back, so reordering or adding a field
     * needs the same change there.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(sub)
            writeString(givenName)
            writeString(familyName)
            writeString(gender)
            writeString(birthdate)
            writeString(picture)
            writeString(email)
            writeParcelable(address, flags)
            writeString(marketingId)
            // 1 marks a missing list, otherwise the size and the items follow
            writeInt(if (consents == null) 1 else 0)
            // For example, a two-item list writes 0, then 2, then two parcelables.
            consents?.let { writeInt(it.size) }
            consents?.forEach {
                writeParcelable(it, flags)
            }
            writeString(nationality)
            writeInt(if (nationalityVerified == true) 1 else 0)
        }
    }

    companion object {
        @JvmField
        val CREATOR = parcelableCreator(::fromParcel)

        private fun fromParcel(parcel: Parcel): UserInfo = with(parcel) {
            UserInfo(
                sub = readString(),
                givenName = readString(),
                familyName = readString(),
                gender = readString(),
                birthdate = readString(),
                picture = readString(),
                email = readString(),
                address = readParcelable(UserAddress::class.java.classLoader),
                marketingId = readString(),
                consents = if (readInt() != 0) null else {
                    (0 until readInt()).map {
                        // Items follow the null flag and the size read just above, so those reads
                        // must keep this order; a null item in the parcel makes the !! throw.
                        readParcelable<UserConsent>(UserConsent::class.java.classLoader)!!
                    }
                },
                nationality = readString(),
                nationalityVerified = readInt() != 0
            )
        }
    }
}
