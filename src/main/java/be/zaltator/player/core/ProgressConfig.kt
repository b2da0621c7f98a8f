/*
 * Parcelable pair of progress flags; both default to false, so a default instance turns both off.
 */
package be.zaltator.player.core

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ProgressConfig(
        val shouldTrackProgress: Boolean = false,
        val shouldResumeFromProgress: Boolean = false
) : Parcelable
