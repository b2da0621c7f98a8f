/*
 * Declares two singleton media types, Video and Audio, which are parceled by hand. Each one writes
 * a single int marker, and its creator reads that int and returns the singleton, so identity is
 * kept across parceling. The type is chosen by which CREATOR unmarshalling uses, not by the value
 * of the marker.
 */
package be.zaltator.mobile.lib.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Type of media
 */
sealed class MediaType : Parcelable {
    object Video : MediaType() {

        /**
         * Zero, because no file descriptors are written.
         */
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1) // Marker value, read back and ignored
        }

        @Suppress("UNUSED") // Used by Parcelable
        @JvmField
        val CREATOR: Parcelable.Creator<Video> = VideoCreator()

        class VideoCreator : Parcelable.Creator<Video> {
            override fun createFromParcel(parcel: Parcel): Video {
                // The marker must still be consumed so that later reads from the same parcel start
                // at the right position.
                parcel.readInt() // Skip the marker value
                return Video
            }

            override fun newArray(size: Int): Array<Video?> {
                return arrayOfNulls(size)
            }
        }
    }

    object Audio : MediaType() {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1) // Marker value, read back and ignored
        }

        /**
         * Same static-field requirement as Video's CREATOR.
         */
        @Suppress("UNUSED") // Used by Parcelable
        @JvmField
        val CREATOR: Parcelable.Creator<Audio> = AudioCreator()

        class AudioCreator : Parcelable.Creator<Audio> {
            override fun createFromParcel(parcel: Parcel): Audio {
                parcel.readInt() // Skip the marker value
                return Audio
            }

            override fun newArray(size: Int): Array<Audio?> {
                return arrayOfNulls(size)
            }
        }
    }
}
