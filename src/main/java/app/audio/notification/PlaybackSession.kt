/*
 * Tracks one audio session's state, configuration and metadata, and sends each change out as a
 * PlayerUpdate. State comes from two sources: media controller playback-state callbacks, which are
 * mapped to PlayerState, and direct calls such as load, onMediaInfoLoaded, setEnded and stop.
 * Every update goes through notifyListeners, which passes it to the service manager's listener and
 * to a tracker built from each registered factory. While the player is playing, a self-reposting
 * runnable emits time updates. The init block registers the controller and player callbacks, and
 * release removes them.
 */
package app.audio.notification

import android.content.Context
import android.os.Handler
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import app.media.api.MediaApi
import app.player.model.AnalyticsEvent
import app.player.model.PlayerState
import app.player.model.PlayerUpdate
import app.player.model.RetryPlaybackController
import app.player.model.TrackerRegistry
import app.player.service.PlayerServiceManager
import app.playback.util.isBehindLiveWindow
import app.playback.util.millisToSeconds
import app.playback.util.nullableMillisToSeconds

import be.zaltator.mobile.lib.data.MediaInfo
import be.zaltator.player.audio.model.AudioConfiguration
import be.zaltator.player.audio.model.Playlist
import be.zaltator.player.core.MetaData

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player

class PlaybackSession(
    private val context: Context,
    private val exoPlayer: ExoPlayer,
    sessionToken: MediaSessionCompat.Token
) : RetryPlaybackController {

    /**
     * Assigned only by setState, which emits a StateUpdated just when the value actually changes
     * and a configuration exists.
     */
    var state: PlayerState = PlayerState.Idle
        private set

    /**
     * Null until load or onMediaInfoLoaded runs; while it is null, setState, reportError,
     * reportException and onPlaylistChanged emit nothing.
     */
    var configuration: AudioConfiguration? = null
        private set

    var metaData: MetaData? = null
        private set

    private val mediaController = MediaControllerCompat(
        context,
        sessionToken
    )

    private val controllerCallback = object : MediaControllerCompat.Callback() {

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            super.onPlaybackStateChanged(state)

            // A null state or any state not listed here is ignored.
            when (state?.state) {
                // Playing carries a duration only when isCurrentWindowLive is false, otherwise null.
                PlaybackStateCompat.STATE_PLAYING -> setState(PlayerState.Playing(if (!exoPlayer.isCurrentWindowLive) exoPlayer.duration.millisToSeconds() else null))
                PlaybackStateCompat.STATE_PAUSED -> setState(PlayerState.Paused)
                // A NONE that arrives while a new item is Preparing or Loaded is ignored, so it
                // does not overwrite that state with Idle.
                PlaybackStateCompat.STATE_NONE -> if (this@PlaybackSession.state !is PlayerState.Preparing && this@PlaybackSession.state !is PlayerState.Loaded) setState(PlayerState.Idle)
                // An error leaves the state unchanged and only emits an ErrorUpdate carrying the
                // player's current error.
                PlaybackStateCompat.STATE_ERROR -> configuration?.let { notifyListeners(PlayerUpdate.ErrorUpdate("PlaybackError: ${exoPlayer.playerError}", it, exoPlayer.playerError)) }
                PlaybackStateCompat.STATE_BUFFERING -> setState(PlayerState.Buffering)
            }

        }
    }

    fun reportError(message: String, exception: Exception?) {
        configuration?.let {
            notifyListeners(
                PlayerUpdate.ErrorUpdate(message, it, exception)
            )
        }
    }

    fun load(configuration: AudioConfiguration) {
        // Only a reload emits Closed, and it goes out with the previous configuration because
        // the new one is assigned afterwards.
        if (this.configuration != null) setState(PlayerState.Closed)
        this.configuration = configuration
        this.metaData = configuration.metaData
        // Preparing is reported with the new configuration, because the configuration was assigned
        // just above.
        setState(PlayerState.Preparing)
        // If the configuration has no metadata, an empty MetaData() is sent instead.
        notifyListeners(PlayerUpdate.MetaDataUpdated(configuration.metaData ?: MetaData(), configuration))
    }

    fun reportException(exception: MediaApi.MediaServiceException) {
        configuration?.let {
            notifyListeners(
                PlayerUpdate.MediaErrorUpdate(
                    exception,
                    it,
                    this
                )
            )
        }
    }

    /**
     * Fields from the configuration's metadata take priority, and mediaInfo fills title, subtitle
     * and image only where those are null. For example, if the configuration title is null and
     * mediaInfo.title is "News", the title becomes "News". analyticsTitle and extras come only
     * from the configuration.
     */
    fun onMediaInfoLoaded(configuration: AudioConfiguration, mediaInfo: MediaInfo, autoPlay: Boolean) {
        this.configuration = configuration
        val mediaInfoMetadata = MetaData(
            title = configuration.metaData?.title ?: mediaInfo.title,
            analyticsTitle = configuration.metaData?.analyticsTitle,
            subtitle = configuration.metaData?.subtitle ?: mediaInfo.shortDescription,
            image = configuration.metaData?.image ?: mediaInfo.posterImageUrl,
            extras = configuration.metaData?.extras
        )
        // Listeners are notified before the field is replaced, and only when the merged metadata
        // differs from the current value.
        if (metaData != mediaInfoMetadata) {
            notifyListeners(PlayerUpdate.MetaDataUpdated(mediaInfoMetadata, configuration))
            this.metaData = mediaInfoMetadata
        }
        // The millisecond duration becomes seconds, so 90500 gives 90.5, and a null duration stays
        // null.
        setState(PlayerState.Loaded(mediaInfo.duration.nullableMillisToSeconds(), mediaInfo, autoPlay))
    }

    private val playerListener = object : Player.Listener {
        // Removing the callbacks before posting keeps a single chain of position updates. Without
        // that step, repeated true events would start parallel loops.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            super.onIsPlayingChanged(isPlaying)
            if (isPlaying) {
                handler.removeCallbacks(positionUpdater)
                handler.post(positionUpdater)
            } else {
                handler.removeCallbacks(positionUpdater)
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            // This error is not passed on; the player seeks to the live edge and prepares again instead.
            if (error.isBehindLiveWindow()) {
                exoPlayer.seekToDefaultPosition()
                exoPlayer.prepare()
            } else {
                super.onPlayerError(error)
            }
        }

        // Only seeks emit SeekEnd, which carries the position after the jump in seconds.
        override fun onPositionDiscontinuity(
            old: Player.PositionInfo,
            new: Player.PositionInfo,
            reason: Int
        ) {
            super.onPositionDiscontinuity(old, new, reason)
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                configuration?.let {
                    notifyListeners(
                        PlayerUpdate.AnalyticsUpdate(
                            AnalyticsEvent.SeekEnd(exoPlayer.currentPosition.millisToSeconds()),
                            it
                        )
                    )
                }
            }
        }
    }

    /**
     * Closed is emitted first, then callbacks are unregistered and the position loop stops.
     */
    fun release() {
        setState(PlayerState.Closed)
        mediaController.unregisterCallback(controllerCallback)
        exoPlayer.removeListener(playerListener)
        handler.removeCallbacks(positionUpdater)
    }

    /**
     * Only the state changes here; callbacks stay registered, unlike release.
     */
    fun stop() {
        setState(PlayerState.Closed)
    }

    fun setEnded(autoPlay: Boolean) {
        setState(PlayerState.Ended(autoPlay))
    }

    /**
     * A null playlist reports 0 tracks, index -1, and neither a next nor a previous track.
     */
    fun onPlaylistChanged(playlist: Playlist?) {
        configuration?.let {
            notifyListeners(
                PlayerUpdate.PlaylistUpdate(
                    playlist?.tracks?.size ?: 0,
                    playlist?.indexOf(configuration) ?: -1,
                    playlist?.getNextTrack(it) != null,
                    playlist?.getPreviousTrack(it) != null,
                    it
                )
            )
        }
    }

    /**
     * No configuration check happens here, because each update carries its own. A new tracker is
     * created from every factory on every call.
     */
    fun notifyListeners(update: PlayerUpdate) {
        PlayerServiceManager.listener?.run {
            attach(update, context)
        }
        TrackerRegistry.trackers.forEach {
            val tracker = it.createTracker(context, update.configuration)
            tracker(update)
        }
    }

    /**
     * The update is emitted before the assignment, so code that reads state during notification
     * still sees the old value. Without a configuration, the state still changes silently.
     */
    fun setState(playerState: PlayerState) {
        if (state != playerState) {
            configuration?.let {
                notifyListeners(PlayerUpdate.StateUpdated(playerState, it))
            }
            state = playerState
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object.
     */
    private val handler = Handler()

    // Reports the playback position every 500 ms while the player is playing
    private val positionUpdater = object : Runnable {
        // The runnable reposts itself even when isPlaying is false, and keeps running until
        // removeCallbacks is called.
        override fun run() {
            if (exoPlayer.isPlaying) {
                val currentPositionMs: Long
                // For a live window, the wall-clock time is reported and the duration is null.
                val timeUpdate = if (exoPlayer.isCurrentWindowLive) {
                    currentPositionMs = System.currentTimeMillis()
                    PlayerUpdate.TimeUpdate(currentPositionMs.millisToSeconds(), null, configuration!!)
                } else {
                    // For a non-live item the player position is used, so 1500 ms is reported as
                    // 1.5 s.
                    currentPositionMs = exoPlayer.currentPosition
                    PlayerUpdate.TimeUpdate(currentPositionMs.millisToSeconds(), exoPlayer.duration.millisToSeconds(), configuration!!)
                }
                notifyListeners(timeUpdate)
            }
            handler.postDelayed(this, 500)
        }
    }

    /**
     * This block comes after handler and positionUpdater, so both are initialised before any
     * registered callback can use them.
     */
    init {
        mediaController.registerCallback(controllerCallback)
        exoPlayer.addListener(playerListener)
    }
}
