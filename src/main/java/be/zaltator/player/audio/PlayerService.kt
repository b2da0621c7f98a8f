/*
 * Runs an ExoPlayer behind a media session so that browser clients and the app can prepare,
 * control and follow audio playback. A client prepares by media id or search,
 * SessionPlaybackPreparer resolves an AudioConfiguration from the extras or the registered browser
 * API, and startWithConfig fetches media info in a coroutine, builds metadata and a tagged
 * MediaItem, and prepares the player. The player listener keeps the notification actions and
 * foreground state in step, and at the end of a track may advance through the loaded playlist. The
 * playlist, autoplay flag, metadata and foreground flag are shared across these paths, while the
 * current configuration is read from PlaybackSession. Everything set up in onCreate, the lateinit
 * managers included, must exist before any of this runs.
 */
package be.zaltator.player.audio

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat
import app.media.api.MediaApi
import app.player.model.PlayerState
import app.player.model.UserAgentProvider
import app.player.service.MediaItemTag
import app.player.service.PlayerServiceManager
import app.audio.notification.AudioNotificationManager
import app.audio.notification.NetworkRecovery
import app.audio.notification.PlaybackSession
import app.player.service.playOrPrepare
import app.playback.util.toMediaMetadata
import be.zaltator.mobile.lib.data.TargetUrl
import be.zaltator.player.audio.model.AudioConfiguration
import be.zaltator.player.audio.model.Playlist
import be.zaltator.player.core.MetaData
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PlayerService : MediaBrowserServiceCompat() {
    companion object {
        @Volatile
        var instance: PlayerService? = null
            private set
    }

    /**
     * Written by startWithConfig once media info has loaded, and read by MediaQueueNavigator for
     * the session queue description.
     */
    private var metadata: MediaMetadataCompat? = null
    /**
     * Lazy is required here: playerListener is declared below, so a plain initializer would pass a
     * not-yet-initialized listener to addListener. The block first runs at connector.setPlayer in
     * onCreate, after every property initializer has finished.
     */
    private val player: SimpleExoPlayer by lazy {
        SimpleExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSourceFactory(this, UserAgentProvider.describe(this))))
            .build()
            .apply {
                // Passing true lets the player manage audio focus itself.
                setAudioAttributes(AudioAttributes.Builder().setContentType(C.CONTENT_TYPE_UNKNOWN).setUsage(C.USAGE_MEDIA).build(), true)
                setHandleAudioBecomingNoisy(true)
                addListener(playerListener)
                // Keeps the CPU and Wi-Fi awake while streamed media plays.
                setWakeMode(C.WAKE_MODE_NETWORK)
            }
    }
    private val playerListener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Items prepared by startWithConfig carry a MediaItemTag; items with another tag or no
            // tag leave the notification actions unchanged.
            val tag = mediaItem?.playbackProperties?.tag as? MediaItemTag
            tag?.audioConfiguration?.allowedPlayerActions?.let {
                notificationManager.setActions(it)
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // Leaving the foreground without removing the notification keeps it visible for
            // resuming, and clearing isForeground lets the next ongoing notification re-enter the
            // foreground.
            if (!playWhenReady) {
                stopForeground(false)
                isForeground = false
            } else {
                notificationManager.attachPlayer(player)
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                // With no loaded configuration, no ended event is reported and nothing advances.
                val configuration = currentConfiguration ?: return

                // Auto-advance happens only when the loaded playlist asked for autoplay and a next
                // track exists. The ended state is reported before the skip starts.
                val shouldPlayNext = if (isPlayWhenReady) {
                    playlist?.getNextTrack(configuration) != null
                } else false
                eventManager.setEnded(shouldPlayNext)

                if (shouldPlayNext) {
                    skipToNext()
                }
            }
        }
    }

    /**
     * These four are assigned only in onCreate; touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var notificationManager: AudioNotificationManager
    private lateinit var eventManager: PlaybackSession
    private lateinit var networkRetryManager: NetworkRecovery
    private lateinit var mediaSession: MediaSessionCompat
    private var mediaSessionConnector: MediaSessionConnector? = null
    private val serviceJob = Job()
    /**
     * Coroutines run on the main thread, and cancelling serviceJob in onDestroy cancels every load
     * still running in startWithConfig.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)
    private var isForeground = false
    /**
     * This is the autoplay flag of the loaded playlist, not the player's playWhenReady.
     * loadPlaylist sets it, reset clears it, and the end-of-track handler reads it.
     */
    var isPlayWhenReady = false
        private set
    private var playlist: Playlist? = null
    /**
     * Filled by eventManager.load in startWithConfig, so it is only valid after onCreate has built
     * eventManager.
     */
    private val currentConfiguration: AudioConfiguration?
        get() = eventManager.configuration

    val playerState: PlayerState
        get() = eventManager.state
    val metaData: MetaData?
        get() = eventManager.metaData

    val isCurrentItemLive: Boolean
        get() = player.isCurrentWindowLive

    fun skipToNext() {
        // Does nothing when there is no configuration, no playlist or no next track. The skip goes
        // through the session's own transport controls, so it reaches SessionPlaybackPreparer the
        // same way an external client would.
        currentConfiguration?.let { config ->
            playlist?.getNextTrack(config)?.let { track ->
                mediaSession.controller.transportControls.playOrPrepare(track, true)
            }
        }
    }

    fun skipToPrevious() {
        currentConfiguration?.let { config ->
            playlist?.getPreviousTrack(config)?.let { track ->
                mediaSession.controller.transportControls.playOrPrepare(track, true)
            }
        }
    }

    fun loadPlaylist(playlist: Playlist, playWhenReady: Boolean): Boolean {
        // An empty playlist is refused and leaves the previous playlist and autoplay flag
        // untouched.
        if (playlist.tracks.isEmpty()) return false
        this.playlist = playlist
        isPlayWhenReady = playWhenReady
        updatePlaybackState(playlist, currentConfiguration)
        return true
    }

    /**
     * With no configuration, both skip buttons are disabled. Otherwise each button is enabled only
     * when the playlist has a track on that side. A null playlist also disables both, because null
     * != null is false.
     */
    private fun updatePlaybackState(playlist: Playlist?, configuration: AudioConfiguration?) {
        eventManager.onPlaylistChanged(playlist)
        when (configuration) {
            null -> notificationManager.updateSkipState(false, false)
            else -> notificationManager.updateSkipState(
                playlist?.getPreviousTrack(configuration) != null,
                playlist?.getNextTrack(configuration) != null
            )
        }
    }

    /**
     * Clears the playlist and autoplay, tells the session the playlist is gone, and so disables
     * both skip buttons.
     */
    fun reset() {
        playlist = null
        isPlayWhenReady = false
        updatePlaybackState(playlist, currentConfiguration)
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        // A fallback root still lets clients connect when no browser API is registered.
        // onLoadChildren then returns an empty list. A registered API's null refuses the client.
        val browserApi = PlayerServiceManager.browserApi ?: return BrowserRoot("empty", Bundle.EMPTY)
        return browserApi.getRoot(clientPackageName, clientUid, rootHints)
    }

    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        // Without a browser API, the result is answered at once with an empty list. Otherwise the
        // API receives the result object and is responsible for sending it.
        if (PlayerServiceManager.browserApi == null) {
            result.sendResult(mutableListOf())
        } else {
            PlayerServiceManager.browserApi?.loadChildren(parentId, result)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Published first, so the service is reachable while the rest of setup runs.
        instance = this

        // The launch intent may be null, in which case the session gets no activity to open.
        val sessionIntent = packageManager?.getLaunchIntentForPackage(packageName)
        val sessionActivityPendingIntent = sessionIntent?.let { sessionIntent ->
            PendingIntent.getActivity(this, 0, sessionIntent, 0)
        }

        mediaSession = MediaSessionCompat(this, "MusicService").apply {
            setSessionActivity(sessionActivityPendingIntent)
            isActive = true
        }
        // Publishing the token is what lets browser clients connect to this session.
        setSessionToken(mediaSession.sessionToken)

        val notificationListener = NotificationListener()
        val sessionToken = mediaSession.sessionToken
        notificationManager = AudioNotificationManager(this, sessionToken, notificationListener)

        // The connector routes prepare requests to SessionPlaybackPreparer and queue requests to
        // MediaQueueNavigator, and its setPlayer call is where the lazy player is first built.
        mediaSessionConnector = MediaSessionConnector(mediaSession).also { connector ->
            connector.setPlaybackPreparer(SessionPlaybackPreparer())
            connector.setQueueNavigator(MediaQueueNavigator(mediaSession))
            connector.setPlayer(player)
        }

        notificationManager.attachPlayer(player)
        eventManager = PlaybackSession(this, player, mediaSession.sessionToken)

        // A lambda is passed so that NetworkRecovery reads the current player state each time
        // instead of a snapshot taken at creation.
        networkRetryManager = NetworkRecovery(player, { playerState }, this)
    }

    override fun onDestroy() {
        eventManager.release()
        networkRetryManager.release()

        mediaSession.apply {
            isActive = false
            release()
        }

        // Cancel coroutines when the service is going away.
        serviceJob.cancel()

        // Free ExoPlayer resources.
        notificationManager.detachPlayer()
        // The listener is removed before release so no callback reaches the managers once they are
        // torn down.
        player.removeListener(playerListener)
        player.release()

        instance = null
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)

        // Playback stops and the items are cleared only when the configuration opts in; the
        // service itself keeps running here.
        if (currentConfiguration?.stopPlaybackOnAppClose == true) {
            player.stop()
            player.clearMediaItems()
        }
    }

    /**
     * Listen for notification events.
     */
    private inner class NotificationListener : PlayerNotificationManager.NotificationListener {
        override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
            // isForeground keeps updates to an ongoing notification from starting the service
            // again. Starting itself as a foreground service before startForeground keeps the
            // service alive after clients unbind.
            if (ongoing && !isForeground) {
                ContextCompat.startForegroundService(
                    applicationContext,
                    Intent(applicationContext, this@PlayerService.javaClass)
                )
                startForeground(notificationId, notification)
                isForeground = true
            }
        }

        override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
            // When the notification goes away, the session is stopped, the service leaves the
            // foreground and stops itself, and the notification manager releases the player.
            eventManager.stop()
            stopForeground(true)
            isForeground = false
            stopSelf()
            notificationManager.detachPlayer()
        }
    }

    private inner class MediaQueueNavigator(mediaSession: MediaSessionCompat) :
        TimelineQueueNavigator(mediaSession) {
        override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
            // Every window index gets the description of the single current metadata, so every
            // queue entry describes the item loaded last.
            return metadata?.description!!
        }
    }

    private inner class SessionPlaybackPreparer : MediaSessionConnector.PlaybackPreparer {
        /**
         * eventManager.load runs first, so currentConfiguration is already the new one when
         * updatePlaybackState computes the skip buttons.
         */
        private fun startWithConfig(configuration: AudioConfiguration, playWhenReady: Boolean) {
            serviceScope.launch {
                eventManager.load(configuration)
                updatePlaybackState(playlist, configuration)
                try {
                    val mediaInfo = configuration.fetchMediaInfo()
                    eventManager.onMediaInfoLoaded(configuration, mediaInfo, playWhenReady)
                    metadata = toMediaMetadata(mediaInfo, metaData)
                    // playWhenReady is set before prepare, so when it is true playback starts as
                    // soon as the player is ready.
                    player.playWhenReady = playWhenReady
                    // Passing true also resets the playlist and position before the new item is
                    // set.
                    player.stop(true)
                    // play the first non-blank url in source order
                    val url = mediaInfo.targetUrls.sortedWith(TargetUrl.sourceComparator)
                        .first { it.url.isNotBlank() }.url
                    // If every url is blank, first throws NoSuchElementException, which the
                    // generic Exception handler below reports.
                    player.setMediaItem(
                        MediaItem.Builder()
                            .setUri(url)
                            .setTag(MediaItemTag(configuration, mediaInfo))
                            .build()
                    )
                    player.prepare()
                }
                catch (e: CancellationException) {
                    // The service is going away; nothing is left to report to.
                    throw e
                }
                catch (e: MediaApi.MediaServiceException) {
                    // The specific handlers come before the catch-all Exception, which would
                    // otherwise take these cases and rethrowing cancellation too.
                    eventManager.reportException(e)
                }
                catch (e: IOException) {
                    eventManager.reportError("IOException: ${e.message}", e)
                }
                catch (e: Exception) {
                    eventManager.reportError("Exception loading mediaInfo: ${e.message}", e)
                }
            }
        }

        override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, bundle: Bundle?) {
        }

        override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, bundle: Bundle?) {
            // A configuration in the extras wins. The browser API is asked only when the extras
            // have none.
            var configuration = bundle?.getParcelable<AudioConfiguration?>(
                "be.zaltator.audio.service.extra.AudioConfig"
            )

            if (configuration == null) {
                configuration = PlayerServiceManager.browserApi?.getAudioConfiguration(mediaId)
                configuration?.let {
                    // The playlist is loaded with autoplay on whatever playWhenReady the caller
                    // passed. The fallback is an empty playlist, which loadPlaylist refuses, so
                    // the previous playlist stays.
                    loadPlaylist(
                        playlist = PlayerServiceManager.browserApi?.getPlaylist(mediaId) ?: Playlist(
                            emptyList()
                        ),
                        playWhenReady = true
                    )
                }
            }

            if (configuration != null) {
                startWithConfig(configuration, playWhenReady)
            } else {
                // Reached when neither the extras nor the browser API gives a configuration.
                throw IllegalStateException("No config found")
            }
        }

        override fun onPrepare(playWhenReady: Boolean) {
        }

        override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, bundle: Bundle?) {
            // Nothing happens without a browser API or when the callback delivers null. The
            // playlist is loaded with autoplay always on.
            PlayerServiceManager.browserApi?.subscribe(query) { pair ->
                pair?.let {
                    val (mediaId, config) = it
                    startWithConfig(config, playWhenReady)
                    loadPlaylist(
                        playlist = PlayerServiceManager.browserApi?.getPlaylist(mediaId)
                            ?: Playlist(emptyList()), playWhenReady = true
                    )
                }
            }
        }

        override fun getSupportedPrepareActions(): Long {
            // Picks one of two fixed action masks depending on whether a browser API is
            // registered.
            return if (PlayerServiceManager.browserApi != null) {
                101376L
            } else {
                33792L
            }
        }

        override fun onCommand(
            player: Player,
            controlDispatcher: ControlDispatcher,
            command: String,
            extras: Bundle?,
            cb: ResultReceiver?
        ): Boolean {
            // Returns true for the two commands handled here and false for any other, so the
            // connector can offer those elsewhere.
            when (command) {
                "be.zaltator.audio.service.command.seekBy" -> {
                    // Seconds are scaled to milliseconds before the fraction is dropped. For
                    // example, 2.7 s from 10_000 ms gives 12_700 ms. A missing extra reads as 0.0,
                    // which seeks to the current position.
                    val seek = player.currentPosition + ((extras?.getDouble("be.zaltator.audio.service.extra.seconds")
                        ?: 0.0) * 1000).toLong()
                    val duration = player.duration
                    // The seek is clamped to [0, duration]. For example, -2_000 becomes 0, and
                    // 12_700 with a 12_000 duration becomes 12_000. With an unset duration only
                    // the lower bound applies.
                    val safeSeek = max(if (duration != C.TIME_UNSET) min(seek, duration) else seek, 0L)
                    controlDispatcher.dispatchSeekTo(player, player.currentWindowIndex, safeSeek)
                }
                "be.zaltator.audio.service.command.seekToEnd" -> {
                    // Live items go to their default position. Other items seek straight to the
                    // duration, and unlike seekBy this bypasses the controlDispatcher.
                    if (isCurrentItemLive) {
                        player.seekToDefaultPosition()
                    } else {
                        player.seekTo(player.duration)
                    }
                }
                else -> return false
            }
            return true
        }
    }
}
