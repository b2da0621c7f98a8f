/*
 * Rebuilds UserAddress values from a Parcel by delegating to the companion's fromParcel, and
 * allocates null-filled arrays.
 */
package be.zaltator.login.userservices.model

import android.os.Parcel
import android.os.Parcelable

internal class UserAddressCreator(private val companion: UserAddress.Companion) : Parcelable.Creator<UserAddress> {
    override fun createFromParcel(source: Parcel): UserAddress = companion.fromParcel(source)
    override fun newArray(size: Int): Array<UserAddress?> = arrayOfNulls(size)
}
