/*
 * Passes Android's unparceling through Env's companion fromParcel, and gives new arrays that start
 * filled with nulls.
 */
package be.zaltator.mobile.lib.model

import android.os.Parcel
import android.os.Parcelable

/**
 * [Parcelable.Creator] for [Env], reading through [Env.Companion.fromParcel]
 */
class EnvCreator(private val companion: Env.Companion) : Parcelable.Creator<Env> {
    override fun createFromParcel(source: Parcel) = companion.fromParcel(source)
    override fun newArray(size: Int) = arrayOfNulls<Env>(size)
}
