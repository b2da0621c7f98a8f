/*
 * Carries one provider's id, icon, text, three colour strings and per-platform enable flags,
 * mapped from JSON by Gson. writeToParcel flattens the fields into a Parcel. CREATOR hands reading
 * to SocialProviderCreator, which calls the companion's fromParcel. That method must read the
 * fields back in the same order they were written.
 */
package be.zaltator.login.userservices.model

import android.os.Parcel
import android.os.Parcelable

import be.zaltator.login.userservices.ext.KParcelable

import com.google.gson.annotations.SerializedName

data class SocialProvider
constructor(
        val id: String,
        val icon: String,
        val text: String,

        @SerializedName("textColor")
        val textColor: String,
        @SerializedName("backgroundColor")
        val backgroundColor: String,
        @SerializedName("borderColor")
        val borderColor: String,

        @SerializedName("enableIos")
        val enableIos: Boolean,
        @SerializedName("enableAndroid")
        val enableAndroid: Boolean
) : KParcelable {
    // The field order here is the wire format, so any change must be mirrored in fromParcel.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(icon)
        dest.writeString(text)
        dest.writeString(textColor)
        dest.writeString(backgroundColor)
        dest.writeString(borderColor)
        // Each Boolean travels as an Int: 1 for true, 0 for false.
        dest.writeInt(if (enableIos) 1 else 0)
        dest.writeInt(if (enableAndroid) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SocialProvider> = SocialProviderCreator(SocialProvider.Companion)

        /**
         * Each readString()!! throws if the Parcel yields null, so the parcel must hold six
         * strings followed by two ints.
         */
        internal fun fromParcel(parcel: Parcel): SocialProvider =
                SocialProvider(
                        id = parcel.readString()!!,
                        icon = parcel.readString()!!,
                        text = parcel.readString()!!,
                        textColor = parcel.readString()!!,
                        backgroundColor = parcel.readString()!!,
                        borderColor = parcel.readString()!!,
                        enableIos = parcel.readInt() != 0,
                        enableAndroid = parcel.readInt() != 0
                )
    }
}
