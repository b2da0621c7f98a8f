// Stand-in for ExoPlayer's media-session extension at its 2.14 API (the only served version, 2.19.1,
// has no ControlDispatcher): connects a MediaSessionCompat to a Player. Own code, written from the
// callers in PlayerService; only the members the app calls.
package com.google.android.exoplayer2.ext.mediasession

import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.Player

/**
 * Sends the session's transport controls to the player and the preparer, and publishes the
 * player's state, position and current item to the session.
 */
class MediaSessionConnector(val mediaSession: MediaSessionCompat) {

    /** Receives the session's custom commands. */
    interface CommandReceiver {
        fun onCommand(
            player: Player,
            controlDispatcher: ControlDispatcher,
            command: String,
            extras: Bundle?,
            cb: ResultReceiver?
        ): Boolean
    }

    /** Prepares the player for the session's prepare and play requests. */
    interface PlaybackPreparer : CommandReceiver {
        fun getSupportedPrepareActions(): Long
        fun onPrepare(playWhenReady: Boolean)
        fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?)
        fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?)
        fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?)
    }

    private var player: Player? = null
    private var playbackPreparer: PlaybackPreparer? = null
    private var queueNavigator: TimelineQueueNavigator? = null
    /**
     * Always the default dispatcher: the library offers setControlDispatcher, but this stub has no
     * way to replace it.
     */
    private val controlDispatcher: ControlDispatcher = DefaultControlDispatcher()

    private val playerListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            publish()
        }
    }

    private val sessionCallback = object : MediaSessionCompat.Callback() {
        // Each callback runs whenever a player is set, without the library's check that the action
        // is enabled, so actions left out of the published ones are still carried out.
        override fun onPlay() = withPlayer {
            if (it.playbackState == Player.STATE_IDLE) {
                playbackPreparer?.onPrepare(true) ?: controlDispatcher.dispatchPrepare(it)
            } else if (it.playbackState == Player.STATE_ENDED) {
                controlDispatcher.dispatchSeekTo(it, it.currentWindowIndex, C.TIME_UNSET)
            }
            controlDispatcher.dispatchSetPlayWhenReady(it, true)
        }

        override fun onPause() = withPlayer { controlDispatcher.dispatchSetPlayWhenReady(it, false) }

        override fun onStop() = withPlayer { controlDispatcher.dispatchStop(it, false) }

        override fun onSeekTo(pos: Long) = withPlayer {
            controlDispatcher.dispatchSeekTo(it, it.currentWindowIndex, pos)
        }

        override fun onSkipToNext() = withPlayer { queueNavigator?.onSkipToNext(it, controlDispatcher) }

        override fun onSkipToPrevious() =
            withPlayer { queueNavigator?.onSkipToPrevious(it, controlDispatcher) }

        override fun onPrepare() { playbackPreparer?.onPrepare(false) }

        override fun onPrepareFromMediaId(mediaId: String, extras: Bundle?) {
            playbackPreparer?.onPrepareFromMediaId(mediaId, false, extras)
        }

        override fun onPlayFromMediaId(mediaId: String, extras: Bundle?) {
            playbackPreparer?.onPrepareFromMediaId(mediaId, true, extras)
        }

        override fun onPrepareFromSearch(query: String, extras: Bundle?) {
            playbackPreparer?.onPrepareFromSearch(query, false, extras)
        }

        override fun onPlayFromSearch(query: String, extras: Bundle?) {
            playbackPreparer?.onPrepareFromSearch(query, true, extras)
        }

        override fun onPrepareFromUri(uri: Uri, extras: Bundle?) {
            playbackPreparer?.onPrepareFromUri(uri, false, extras)
        }

        override fun onPlayFromUri(uri: Uri, extras: Bundle?) {
            playbackPreparer?.onPrepareFromUri(uri, true, extras)
        }

        override fun onCommand(command: String, extras: Bundle?, cb: ResultReceiver?) {
            val player = player ?: return
            listOfNotNull(playbackPreparer, queueNavigator)
                .any { it.onCommand(player, controlDispatcher, command, extras, cb) }
        }
    }

    init {
        mediaSession.setCallback(sessionCallback)
    }

    private fun withPlayer(block: (Player) -> Unit) {
        player?.let(block)
    }

    fun setPlaybackPreparer(preparer: PlaybackPreparer?) {
        playbackPreparer = preparer
        publish()
    }

    fun setQueueNavigator(navigator: TimelineQueueNavigator?) {
        queueNavigator = navigator
        publish()
    }

    /**
     * Takes any player, without the library's check that the player runs on the connector's
     * looper.
     */
    fun setPlayer(player: Player?) {
        this.player?.removeListener(playerListener)
        this.player = player
        player?.addListener(playerListener)
        publish()
    }

    /** Publishes the current item as the session's metadata and the player's state. */
    private fun publish() {
        val player = player
        if (player == null) {
            mediaSession.setPlaybackState(
                PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_NONE, 0, 0f).build()
            )
            return
        }
        val navigator = queueNavigator
        // Metadata comes only from the queue navigator's description; with no navigator or an
        // empty timeline it is left as last set, and the session queue is never published, unlike
        // in the library.
        if (navigator != null && !player.currentTimeline.isEmpty) {
            val description = navigator.getMediaDescription(player, player.currentWindowIndex)
            mediaSession.setMetadata(
                MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.mediaId)
                    .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, description.title)
                    .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, description.subtitle)
                    .putString(
                        MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                        description.iconUri?.toString()
                    )
                    .putLong(
                        MediaMetadataCompat.METADATA_KEY_DURATION,
                        if (player.duration == C.TIME_UNSET) -1 else player.duration
                    )
                    .build()
            )
        }
        val state = when {
            player.playerError != null -> PlaybackStateCompat.STATE_ERROR
            player.playbackState == Player.STATE_BUFFERING ->
                if (player.playWhenReady) PlaybackStateCompat.STATE_BUFFERING else PlaybackStateCompat.STATE_PAUSED
            player.playbackState == Player.STATE_READY ->
                if (player.playWhenReady) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
            player.playbackState == Player.STATE_ENDED -> PlaybackStateCompat.STATE_STOPPED
            else -> PlaybackStateCompat.STATE_NONE
        }
        val actions = PLAYER_ACTIONS or (playbackPreparer?.getSupportedPrepareActions() ?: 0L) or
            (queueNavigator?.getSupportedQueueNavigatorActions(player) ?: 0L)
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, player.currentPosition, if (player.isPlaying) 1f else 0f)
                .setBufferedPosition(player.bufferedPosition)
                .apply { player.playerError?.let { setErrorMessage(0, it.message) } }
                .build()
        )
    }

    private companion object {
        const val PLAYER_ACTIONS = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or
            PlaybackStateCompat.ACTION_SEEK_TO or PlaybackStateCompat.ACTION_PREPARE
    }
}
