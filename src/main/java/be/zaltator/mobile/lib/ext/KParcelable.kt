package be.zaltator.mobile.lib.ext

import android.os.Parcelable

/**
 * An extension of [Parcelable] which enables default implementation of [Parcelable.describeContents]
 */
interface KParcelable : Parcelable {

    /**
     * Default implementation suitable for most objects.
     * Override only when you are keeping references to [android.os.ParcelFileDescriptor]
     */
    override fun describeContents(): Int {
        // 0 declares that no parcelled value carries special objects such as file descriptors.
        return 0
    }
}
