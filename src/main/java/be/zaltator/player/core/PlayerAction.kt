/*
 * Closed set of parcelable actions: four argument-free singletons and two skip variants that carry
 * a Long count of seconds, so a `when` over them can be exhaustive.
 */
package be.zaltator.player.core

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed class PlayerAction : Parcelable {
    @Parcelize
    object NextTrack : PlayerAction()
    @Parcelize
    object PreviousTrack : PlayerAction()
    @Parcelize
    object Pause : PlayerAction()
    @Parcelize
    object Stop : PlayerAction()
    @Parcelize
    data class SkipForward(val seconds: Long) : PlayerAction()
    @Parcelize
    data class SkipBackward(val seconds: Long) : PlayerAction()
}
