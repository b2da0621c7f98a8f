/*
 * Holds the settings used to request an ad and lets the object cross a Parcel. writeToParcel
 * writes the ten fields in declaration order, and the Parcel constructor, reached through CREATOR,
 * reads them back in exactly that order, so any field added or moved must change in both lists
 * together.
 */
package be.zaltator.player.core

import android.os.Parcel
import android.os.Parcelable
import be.zaltator.mobile.lib.ext.KParcelable

data class Ad(
    val mrssId: String?,
    val adUnitId: String,
    val limitedAdTracking: Boolean,
    val childrenContent: Boolean,
    val idfa: String?,
    val consent: String?,
    val customerId: String?,
    val articleId: String?,
    val autoplay: Boolean,
    val startMuted: Boolean
): KParcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(mrssId)
        dest.writeString(adUnitId)
        // Booleans travel as ints, 1 for true and 0 for false; the constructor maps any non-zero
        // int back to true.
        dest.writeInt(if (limitedAdTracking) 1 else 0)
        dest.writeInt(if (childrenContent) 1 else 0)
        dest.writeString(idfa)
        dest.writeString(consent)
        dest.writeString(customerId)
        dest.writeString(articleId)
        dest.writeInt(if (autoplay) 1 else 0)
        dest.writeInt(if (startMuted) 1 else 0)
    }

    /**
     * adUnitId is non-null when written, so its !! only fails on a parcel whose layout differs
     * from writeToParcel.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readInt() != 0
    )

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Ad> = object : Parcelable.Creator<Ad> {
            override fun createFromParcel(source: Parcel): Ad = Ad(source)
            override fun newArray(size: Int): Array<Ad?> = arrayOfNulls(size)
        }
    }
}
