package be.zaltator.login.userservices.ext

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
