/*
 * Builds a callback that accepts PlayerUpdate events for one context and configuration.
 */
package app.player.model

import android.content.Context

fun interface TrackerFactory {
    fun createTracker(context: Context, configuration: PlayerConfiguration): (PlayerUpdate) -> Unit
}
