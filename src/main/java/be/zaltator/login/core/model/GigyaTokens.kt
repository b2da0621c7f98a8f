/*
 * Carries a uid, its signature and the signature timestamp, and makes them Parcelable;
 * writeToParcel and fromParcel must use the same field order, or values land in the wrong fields.
 */
package be.zaltator.login.core.model

import android.os.Parcel
import android.os.Parcelable
import be.zaltator.login.userservices.ext.KParcelable

data class GigyaTokens(
    val uid: String,
    val uidSignature: String,
    val signatureTimestamp: Long
) : KParcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(uid)
        dest.writeString(uidSignature)
        dest.writeLong(signatureTimestamp)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GigyaTokens> {
            override fun createFromParcel(source: Parcel) = fromParcel(source)
            override fun newArray(size: Int): Array<GigyaTokens?> = arrayOfNulls(size)
        }

        /**
         * Reads fields in the order they were written; a null string throws through !!, so both
         * strings must be present.
         */
        private fun fromParcel(parcel: Parcel) = GigyaTokens(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readLong()
        )
    }
}
