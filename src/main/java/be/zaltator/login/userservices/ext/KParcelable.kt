package be.zaltator.login.userservices.ext

import android.os.Parcel
import android.os.Parcelable

/**
 * A [Parcelable] with a default [describeContents] that reports no special contents.
 */
interface KParcelable : Parcelable {

    /**
     * Zero declares no file descriptors, so implementers needn't override it.
     */
    override fun describeContents(): Int = 0
}

/**
 * A [Parcelable.Creator] that reads with [create].
 */
inline fun <reified T> parcelableCreator(crossinline create: (Parcel) -> T) =
    object : Parcelable.Creator<T> {
        override fun createFromParcel(source: Parcel): T = create(source)
        override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
    }
