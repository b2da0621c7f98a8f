/*
 * Defines the closed set of events the player reports, and each event carries the configuration it
 * belongs to, so a handler can tell which playback produced it. Because the class is sealed, a
 * when over PlayerUpdate can be exhaustive, and a new subclass makes every such when expression
 * handle it. Most cases are immutable data classes that compare by value.
 */
package app.player.model

import app.media.api.MediaApi.MediaServiceException
import be.zaltator.player.core.MetaData

sealed class PlayerUpdate {
    /**
     * Every subclass overrides this, and ActionUpdate overrides it with a var.
     */
    abstract val configuration: PlayerConfiguration

    /**
     * duration is nullable here, while DurationChangedUpdate always carries one.
     */
    data class TimeUpdate(
        val currentTime: Double,
        val duration: Double?,
        override val configuration: PlayerConfiguration
    ) : PlayerUpdate()

    data class StateUpdated(
        val state: PlayerState,
        override val configuration: PlayerConfiguration
    ) : PlayerUpdate()

    /**
     * The exception is optional here, whereas MediaErrorUpdate always carries one.
     */
    data class ErrorUpdate(
        val error: String,
        override val configuration: PlayerConfiguration,
        val exception: Exception? = null
    ) : PlayerUpdate()

    data class VolumeChangedUpdate(
        val isMuted: Boolean,
        val volume: Double,
        override val configuration: PlayerConfiguration
    ) : PlayerUpdate()

    data class DurationChangedUpdate(
        val duration: Double,
        override val configuration: PlayerConfiguration
    ) : PlayerUpdate()

    /**
     * The index and the button flags are stored as given; nothing here checks that currentIndex
     * lies below tracksCount.
     */
    data class PlaylistUpdate(
        val tracksCount: Int,
        val currentIndex: Int,
        val isNextButtonEnabled: Boolean,
        val isPreviousButtonEnabled: Boolean,
        override val configuration: PlayerConfiguration
    ) : PlayerUpdate()

    data class MetaDataUpdated(
        val metaData: MetaData,
        override val configuration: PlayerConfiguration
    ) : PlayerUpdate()

    data class AnalyticsUpdate(
        val event: AnalyticsEvent,
        override val configuration: PlayerConfiguration
    ) : PlayerUpdate()

    /**
     * Unlike the other updates, ActionUpdate has var fields that can be reassigned after creation.
     */
    data class ActionUpdate(
        var action: TrackAction,
        override var configuration: PlayerConfiguration
    ) : PlayerUpdate()

    data class SourceChangedUpdate(
        override val configuration: PlayerConfiguration
    ) : PlayerUpdate()

    /**
     * Every field except configuration is nullable, so handlers must cope with a missing id,
     * duration or part numbering.
     */
    data class AdPlayUpdate(
        override val configuration: PlayerConfiguration,
        val adId: String?,
        val duration: Double?,
        val part: Int?,
        val partCount: Int?
    ) : PlayerUpdate()

    /**
     * Carries no ad id or details, unlike AdPlayUpdate.
     */
    data class AdEndedUpdate(override val configuration: PlayerConfiguration) :
        PlayerUpdate()

    /**
     * Of all the updates, only this one carries a MediaServiceException and a retry controller.
     */
    data class MediaErrorUpdate(
        val exception: MediaServiceException,
        override val configuration: PlayerConfiguration,
        val retryPlaybackController: RetryPlaybackController
    ) :
        PlayerUpdate()
}
