/*
 * Rebuilds UserConsent values from a Parcel by delegating to the companion's fromParcel, and
 * allocates null-filled arrays.
 */
package be.zaltator.login.userservices.model

import android.os.Parcel
import android.os.Parcelable

internal class UserConsentCreator(private val companion: UserConsent.Companion) : Parcelable.Creator<UserConsent> {
    override fun createFromParcel(source: Parcel): UserConsent = companion.fromParcel(source)
    override fun newArray(size: Int): Array<UserConsent?> = arrayOfNulls(size)
}
