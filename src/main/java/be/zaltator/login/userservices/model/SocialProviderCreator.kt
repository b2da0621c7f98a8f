/*
 * Rebuilds SocialProvider values from a Parcel by delegating to the companion's fromParcel, and
 * allocates null-filled arrays.
 */
package be.zaltator.login.userservices.model

import android.os.Parcel
import android.os.Parcelable

internal class SocialProviderCreator(private val companion: SocialProvider.Companion) : Parcelable.Creator<SocialProvider> {
    override fun createFromParcel(source: Parcel): SocialProvider = companion.fromParcel(source)
    override fun newArray(size: Int): Array<SocialProvider?> = arrayOfNulls(size)
}
