/*
 * Represents a playable source, either as a direct http(s) stream URL or as a media reference,
 * each exposing a uri string. parse picks the subtype from the URI scheme. Each subtype writes one
 * string to a Parcel, and its creator rebuilds the object from that string. Equality and hashing
 * use only that stored string.
 */
package be.zaltator.player.core

import android.os.Parcel
import android.os.Parcelable
import java.net.URI

sealed class MediaUri : Parcelable {
    abstract val uri: String

    class Stream(val url: String) : MediaUri() {
        override val uri: String = url
        override fun describeContents(): Int = 0
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(url)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Stream) return false

            if (url != other.url) return false

            return true
        }

        override fun hashCode(): Int {
            return url.hashCode()
        }

        override fun toString() = url

        companion object {
            private class StreamCreator: Parcelable.Creator<Stream> {
                override fun createFromParcel(parcel: Parcel) = Stream(parcel.readString()!!)
                override fun newArray(size: Int): Array<Stream?> = arrayOfNulls(size)
            }
            @JvmField val CREATOR: Parcelable.Creator<Stream> = StreamCreator()
        }
    }

    class Vrt(val mediaReference: String) : MediaUri() {
        override val uri: String = "vrtmediareference://$mediaReference"
        override fun describeContents(): Int = 0
        override fun writeToParcel(out: Parcel, flags: Int) {
            // Only the bare reference is written; uri is rebuilt by the constructor on read.
            out.writeString(mediaReference)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Vrt) return false

            if (mediaReference != other.mediaReference) return false

            return true
        }

        override fun hashCode(): Int {
            return mediaReference.hashCode()
        }

        /**
         * Returns the bare reference without the scheme, unlike uri; Stream's toString, by
         * contrast, equals its uri.
         */
        override fun toString() = mediaReference

        companion object {
            private class VrtCreator: Parcelable.Creator<Vrt> {
                override fun createFromParcel(parcel: Parcel) = Vrt(parcel.readString()!!)
                override fun newArray(size: Int): Array<Vrt?> = arrayOfNulls(size)
            }
            @JvmField val CREATOR: Parcelable.Creator<Vrt> = VrtCreator()
        }

    }


    companion object {
        fun parse(source: String): MediaUri {
            // URI.create throws IllegalArgumentException for a syntactically invalid source before
            // any scheme is checked.
            val uri = URI.create(source)
            return when (uri.scheme) {
                "vrtmediareference" -> Vrt(uri.authority!!)
                "http", "https"     -> Stream(source)
                else                -> error(
                    (
                        "MediaUri: The source you are using is not supported. " +
                            "Either use a VrtMediaReference (like vrtmediareference://pbs-pub-9bcf4d1f-xxx) " +
                            "or a stream url (starting with http or https)"
                        )
                )
            }
        }
    }
}
