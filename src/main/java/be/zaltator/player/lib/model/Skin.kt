/*
 * Defines a closed set of player skins, each a singleton object that names a CSS file and,
 * optionally, a JS file. A skin is parcelled by writing only its CSS file name. When it is read
 * back, the CREATOR matches that name against the known objects.
 */
package be.zaltator.player.lib.model

import android.os.Parcel
import android.os.Parcelable
import be.zaltator.mobile.lib.ext.KParcelable

sealed class Skin(val cssFile: String, val jsFile: String? = null) : KParcelable {

    // SKINS
    object Sporza : Skin("sporza.css")
    object Vrt : Skin("vrt.css")
    object VrtNu : Skin("vrtnu.css")
    object VrtNws : Skin("vrtnws.css")
    /**
     * KetnetJr is the only skin here with a JS file; every other skin leaves jsFile null.
     */
    object KetnetJr : Skin("ketnetJr.css", "ketnetJr.js")

    // RADIO
    object StuBru : Skin("stubru.css")
    object Radio1 : Skin("radio1.css")
    object Mnm : Skin("mnm.css")
    object Klara : Skin("klara.css")
    object Radio2 : Skin("radio2.css")

    // Only the css file name is written; it identifies the skin when reading back
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(cssFile)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Skin> = object : Parcelable.Creator<Skin> {
            override fun createFromParcel(source: Parcel): Skin = readSkin(source)

            override fun newArray(size: Int): Array<Skin?> = arrayOfNulls(size)
        }

        private fun readSkin(source: Parcel): Skin = source.run {
            // Vrt has no branch of its own, so "vrt.css" and any unrecognised name both reach else
            // and resolve to Vrt. A null string throws at the !! check.
            when (readString()!!) {
                Sporza.cssFile -> Sporza
                VrtNu.cssFile -> VrtNu
                VrtNws.cssFile -> VrtNws
                KetnetJr.cssFile -> KetnetJr
                StuBru.cssFile -> StuBru
                Radio1.cssFile -> Radio1
                Mnm.cssFile -> Mnm
                Klara.cssFile -> Klara
                Radio2.cssFile -> Radio2
                else -> Vrt
            }
        }
    }
}
