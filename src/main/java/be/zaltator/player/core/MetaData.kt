/*
 * Describes display data for a playback item, such as titles, channel, image and string extras,
 * and flattens it into a Parcel. writeToParcel and MetaDataCreator must agree on one sequence: two
 * strings, a presence flag and the channel, two more strings, then a presence flag, a count and
 * the key/value pairs.
 */
package be.zaltator.player.core

import android.os.Parcel
import android.os.Parcelable

data class MetaData(
    val title: String? = null,
    val analyticsTitle: String? = null,
    val channel: Channel? = null,
    val subtitle: String? = null,
    val image: String? = null,
    val extras: Map<String, String>? = emptyMap()
): Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(title)
        out.writeString(analyticsTitle)
        // A nullable channel is preceded by an int flag, 0 for null and 1 for present, so the
        // reader knows whether to call Channel.CREATOR.
        channel
            .let {
                if (it == null) out.writeInt(0)
                else {
                    out.writeInt(1)
                    it.writeToParcel(out, flags)
                }
            }
        out.writeString(subtitle)
        out.writeString(image)
        // extras defaults to an empty map, not null. An empty map writes flag 1 and size 0, while
        // null writes only flag 0, so the two stay distinct after a round trip. For example, {a=b}
        // writes 1, 1, "a", "b".
        extras
            .let {
                if (it == null) out.writeInt(0)
                else {
                    out.writeInt(1)
                    out.writeInt(it.size)
                    it.entries.forEach { (key, value) ->
                        out.writeString(key)
                        out.writeString(value)
                    }
                }
            }
    }

    companion object {
        private class MetaDataCreator: Parcelable.Creator<MetaData> {
            override fun createFromParcel(parcel: Parcel): MetaData {
                // Arguments are evaluated in the order listed here, not the constructor's order,
                // and that listed order matches the write order.
                return MetaData(
                    title = parcel.readString(),
                    analyticsTitle = parcel.readString(),
                    channel = if (parcel.readInt() == 0) null else Channel.CREATOR.createFromParcel(parcel),
                    subtitle = parcel.readString(),
                    image = parcel.readString(),
                    extras = if (parcel.readInt() == 0) null else {
                        // Keys and values are stored interleaved: key, value, key, value, ...
                        val size = parcel.readInt()
                        // LinkedHashMap keeps pairs in the order they were written, which is the
                        // iteration order of the source map.
                        val map = LinkedHashMap<String, String>(size)
                        for (i in 0 until size) {
                            // The map type allows no nulls, so !! only trips on a parcel not
                            // produced by writeToParcel; a repeated key would overwrite the
                            // earlier value.
                            map[parcel.readString()!!] = parcel.readString()!!
                        }
                        map
                    }
                )
            }
            override fun newArray(size: Int): Array<MetaData?> = arrayOfNulls(size)
        }
        @JvmField val CREATOR: Parcelable.Creator<MetaData> = MetaDataCreator()
    }
}
