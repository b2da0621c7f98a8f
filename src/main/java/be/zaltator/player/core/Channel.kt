/*
 * A named broadcast channel that crosses a Parcel as its single name string. Equality and hashing
 * depend only on that name, so a Channel read back from a Parcel equals the companion constant
 * with the same name.
 */
package be.zaltator.player.core

import android.os.Parcel
import android.os.Parcelable

class Channel(val channelName: String) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(channelName)
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Channel) return false

        if (channelName != other.channelName) return false

        return true
    }
    override fun hashCode() = channelName.hashCode()
    override fun toString() = "Channel(channelName=$channelName)"


    private class ChannelCreator: Parcelable.Creator<Channel> {
        /**
         * The name is always written non-null, so !! only fails if the parcel holds null at this
         * position.
         */
        override fun createFromParcel(parcel: Parcel) = Channel(parcel.readString()!!)
        override fun newArray(size: Int): Array<Channel?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Channel> = ChannelCreator()

        /**
         * Shared instances for known names; since equality is by name, Channel("een") built
         * elsewhere still equals een.
         */
        @JvmStatic
        val een = Channel("een")

        @JvmStatic
        val canvas = Channel("canvas")

        @JvmStatic
        val ketnet = Channel("ketnet")

        @JvmStatic
        val radio1 = Channel("radio1")

        @JvmStatic
        val radio2 = Channel("radio2")

        @JvmStatic
        val mnm = Channel("mnm")

        @JvmStatic
        val stubru = Channel("stubru")

        @JvmStatic
        val klara = Channel("klara")
    }
}
