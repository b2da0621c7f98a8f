/*
 * Two singleton kinds of media distribution, each Parcelable on its own. Each object writes one
 * int, and its creator reads and discards that int and then returns the same singleton, so
 * identity survives a Parcel round trip.
 */
package be.zaltator.player.core

import android.os.Parcel
import android.os.Parcelable

sealed class MediaDistributionType : Parcelable {
    object Preview : MediaDistributionType() {
        override fun describeContents() = 0
        /**
         * Both objects write the same value, so which kind is read back depends on the CREATOR the
         * reader uses, not on this int.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        private class PreviewCreator: Parcelable.Creator<Preview> {
            override fun createFromParcel(parcel: Parcel): Preview {
                // Consumes the int written by writeToParcel so the parcel position stays aligned
                // for whatever is read next; the value is ignored.
                parcel.readInt()
                return Preview
            }
            override fun newArray(size: Int): Array<Preview?> = arrayOfNulls(size)
        }
        @JvmField
        val CREATOR: Parcelable.Creator<Preview> = PreviewCreator()
    }

    object VideoOnDemand : MediaDistributionType() {
        override fun describeContents() = 0
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        private class VideoOnDemandCreator: Parcelable.Creator<VideoOnDemand> {
            override fun createFromParcel(parcel: Parcel): VideoOnDemand {
                parcel.readInt()
                return VideoOnDemand
            }
            override fun newArray(size: Int): Array<VideoOnDemand?> = arrayOfNulls(size)
        }
        @JvmField
        val CREATOR: Parcelable.Creator<VideoOnDemand> = VideoOnDemandCreator()
    }
}
