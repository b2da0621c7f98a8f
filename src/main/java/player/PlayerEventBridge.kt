/*
 * Subscribes to nine of the player's event types as soon as it is built and republishes each as a
 * PlayerUpdate to a plain list of callbacks. The player-side listeners stay for the bridge's
 * lifetime; clearListeners only empties the callback list. The duration is read from the player at
 * each event rather than cached.
 */
package player

import app.player.model.PlayerState
import app.player.model.PlayerUpdate
import be.zaltator.player.lib.model.VideoConfiguration
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.internal.player.InternalPlayer

/**
 * Turns the player's events into [PlayerUpdate]s for its listeners, all carrying the configuration
 * it was built with. An unknown duration (NaN) is passed on as null.
 */
class PlayerEventBridge(private val player: InternalPlayer, private val configuration: VideoConfiguration) {

    private val listeners = mutableListOf<(PlayerUpdate) -> Unit>()

    init {
        player.addEventListener(PlayerEventTypes.PLAY) { dispatch(PlayerUpdate.StateUpdated(PlayerState.Playing(duration()), configuration)) }
        player.addEventListener(PlayerEventTypes.PAUSE) { dispatch(PlayerUpdate.StateUpdated(PlayerState.Paused, configuration)) }
        player.addEventListener(PlayerEventTypes.ENDED) { dispatch(PlayerUpdate.StateUpdated(PlayerState.Ended(false), configuration)) }
        player.addEventListener(PlayerEventTypes.TIMEUPDATE) { dispatch(PlayerUpdate.TimeUpdate(it.currentTime, duration(), configuration)) }
        player.addEventListener(PlayerEventTypes.VOLUMECHANGE) { dispatch(PlayerUpdate.VolumeChangedUpdate(it.isMuted, it.volume, configuration)) }
        // A NaN duration skips this update altogether, whereas PLAY and TIMEUPDATE still fire with
        // a null duration.
        player.addEventListener(PlayerEventTypes.DURATIONCHANGE) { duration()?.let { dispatch(PlayerUpdate.DurationChangedUpdate(it, configuration)) } }
        player.addEventListener(PlayerEventTypes.SOURCECHANGE) { dispatch(PlayerUpdate.SourceChangedUpdate(configuration)) }
        // Ad starts carry no ad details; the four extra fields are always null.
        player.addEventListener(PlayerEventTypes.AD_BEGIN) { dispatch(PlayerUpdate.AdPlayUpdate(configuration, null, null, null, null)) }
        player.addEventListener(PlayerEventTypes.AD_END) { dispatch(PlayerUpdate.AdEndedUpdate(configuration)) }
    }

    fun addListener(listener: (PlayerUpdate) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (PlayerUpdate) -> Unit) {
        listeners.remove(listener)
    }

    /** Listeners added or removed while an update is delivered take effect from the next one. */
    fun dispatch(update: PlayerUpdate) {
        // Iterating a copy lets a listener add or remove listeners during delivery without a
        // ConcurrentModificationException.
        listeners.toList().forEach { it(update) }
    }

    fun clearListeners() {
        listeners.clear()
    }

    private fun duration(): Double? = player.duration.takeUnless { it.isNaN() }
}
