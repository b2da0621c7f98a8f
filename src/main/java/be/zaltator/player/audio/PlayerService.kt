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
import app.player.service.util.toMediaMetadata
import be.zaltator.mobile.lib.data.TargetUrl
import be.zaltator.player.audio.model.AudioConfiguration
import be.zaltator.player.audio.model.Playlist
import be.zaltator.player.core.MetaData
import f.f.b.b.b3.k_2.f_2
import f.f.b.b.c3.u
import f.f.b.b.j2
import f.f.b.b.l1
import f.f.b.b.p2.p_2
import f.f.b.b.t2.a.a
import f.f.b.b.t2.a.b_2
import f.f.b.b.t2.a.a.i_2
import f.f.b.b.u0
import f.f.b.b.w1
import f.f.b.b.y2.v
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Media browser service that owns the player, media session and notification. instance points to
 * the running service between onCreate and onDestroy and is null otherwise.
 */
class PlayerService : MediaBrowserServiceCompat() {
    companion object {
        @Volatile
        var instance: PlayerService? = null
            private set
    }

    private var metadata: MediaMetadataCompat? = null
    /**
     * Built lazily on first use, so playerListener is already initialised when it is registered
     * below. The listener's callbacks use notificationManager and eventManager, which onCreate
     * assigns before the player is handed to the connector.
     */
    private val player by lazy {
        j2.b_2(this)
            .y(v(u(this, UserAgentProvider.describe(this))))
            .x()
            .apply {
                // content type unknown (0), usage media (1)
                X0(p_2.b_2().b(0).c(1).a(), true)
                Y0(true)
                D(playerListener)
                e1(2)
            }
    }
    private val playerListener = object : w1.e_2 {
        override fun onMediaItemTransition(mediaItem: l1?, reason: Int) {
            val tag = mediaItem?.c?.h as? MediaItemTag
            tag?.audioConfiguration?.allowedPlayerActions?.let {
                notificationManager.setActions(it)
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // Pausing leaves the foreground but keeps the notification. Clearing isForeground lets
            // the next ongoing notification enter the foreground again.
            if (!playWhenReady) {
                stopForeground(false)
                isForeground = false
            } else {
                notificationManager.attachPlayer(player)
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // 4: playback ended
            if (playbackState == 4) {
                // Without a current configuration the end of playback is ignored and nothing is
                // reported.
                val configuration = currentConfiguration ?: return

                // Auto-advance happens only when the loaded playlist asked for autoplay and a next
                // track exists. The playing state is reported before the skip starts.
                val shouldPlayNext = if (isPlayWhenReady) {
                    playlist?.getNextTrack(configuration) != null
                } else false
                eventManager.setPlaying(shouldPlayNext)

                if (shouldPlayNext) {
                    skipToNext()
                }
            }
        }
    }

    private lateinit var notificationManager: AudioNotificationManager
    private lateinit var eventManager: PlaybackSession
    private lateinit var networkRetryManager: NetworkRecovery
    private lateinit var mediaSession: MediaSessionCompat
    private var mediaSessionConnector: a? = null
    private val serviceJob = Job()
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)
    private var isForeground = false
    var isPlayWhenReady = false
        private set
    private var playlist: Playlist? = null
    private val currentConfiguration: AudioConfiguration?
        get() = eventManager.configuration

    val sessionInfo: PlayerState
        get() = eventManager.state
    val metaData: MetaData
        get() = eventManager.metaData

    val isCurrentItemLive: Boolean
        get() = player.J()

    fun skipToNext() {
        currentConfiguration?.let { config ->
            playlist?.getNextTrack(config)?.let { track ->
                mediaSession.d().f().playOrPrepare(track, true)
            }
        }
    }

    fun skipToPrevious() {
        currentConfiguration?.let { config ->
            playlist?.getPreviousTrack(config)?.let { track ->
                mediaSession.d().f().playOrPrepare(track, true)
            }
        }
    }

    fun loadPlaylist(playlist: Playlist, playWhenReady: Boolean): Boolean {
        // An empty playlist is rejected, and the previous playlist and autoplay flag stay
        // unchanged.
        if (playlist.tracks.isEmpty()) return false
        this.playlist = playlist
        isPlayWhenReady = playWhenReady
        updatePlaybackState(playlist, currentConfiguration)
        return true
    }

    private fun updatePlaybackState(playlist: Playlist?, configuration: AudioConfiguration?) {
        eventManager.onPlaylistChanged(playlist)
        // Without a configuration the current position in the playlist is unknown, so both skip
        // actions are disabled.
        when (configuration) {
            null -> notificationManager.updateSkipState(false, false)
            else -> notificationManager.updateSkipState(
                playlist?.getPreviousTrack(configuration) != null,
                playlist?.getNextTrack(configuration) != null
            )
        }
    }

    fun reset() {
        playlist = null
        isPlayWhenReady = false
        // With the playlist cleared, both skip checks evaluate to false.
        updatePlaybackState(playlist, currentConfiguration)
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        // A fallback root still lets clients connect when no browser API is registered.
        // onLoadChildren then returns an empty list.
        return PlayerServiceManager.browserApi?.getRoot(clientPackageName, clientUid, rootHints)
            ?: BrowserRoot("empty", Bundle.EMPTY)
    }

    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        if (PlayerServiceManager.browserApi == null) {
            result.sendResult(mutableListOf())
        } else {
            PlayerServiceManager.browserApi?.loadChildren(parentId, result)
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        val sessionIntent = packageManager?.getLaunchIntentForPackage(packageName)
        // getLaunchIntentForPackage may return null, and then the session gets no activity intent.
        val sessionActivityPendingIntent = sessionIntent?.let { sessionIntent ->
            PendingIntent.getActivity(this, 0, sessionIntent, 0)
        }

        mediaSession = MediaSessionCompat(this, "MusicService").apply {
            u(sessionActivityPendingIntent)
            k(true)
        }
        setSessionToken(mediaSession.f())

        val notificationListener = NotificationListener()
        val sessionToken = mediaSession.f()
        notificationManager = AudioNotificationManager(this, sessionToken, notificationListener)

        mediaSessionConnector = a(mediaSession).also { connector ->
            connector.J(SessionPlaybackPreparer())
            connector.L(MediaQueueNavigator(mediaSession))
            connector.K(player)
        }

        notificationManager.attachPlayer(player)
        eventManager = PlaybackSession(this, player, mediaSession.f())

        networkRetryManager = NetworkRecovery(player, { sessionInfo }, this)
    }

    override fun onDestroy() {
        eventManager.release()
        networkRetryManager.release()

        // Coroutines are cancelled only after the session and managers are released. instance is
        // cleared last, once teardown is done.
        mediaSession.apply {
            k(false)
            i()
        }

        // Cancel coroutines when the service is going away.
        serviceJob.cancel()

        // Free ExoPlayer resources.
        notificationManager.detachPlayer()
        player.r(playerListener)
        player.O0()

        instance = null
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)

        // Playback keeps running after the task is removed unless the configuration asks for it to
        // stop.
        if (currentConfiguration?.stopPlaybackOnAppClose == true) {
            player.stop()
            player.O()
        }
    }

    /**
     * Listen for notification events.
     */
    private inner class NotificationListener : f_2 {
        override fun a(notificationId: Int, notification: Notification, ongoing: Boolean) {
            // The guard makes startForeground run once per foreground period. Starting the service
            // as well as binding it lets it outlive its bound clients.
            if (ongoing && !isForeground) {
                ContextCompat.startForegroundService(
                    applicationContext,
                    Intent(applicationContext, this@PlayerService.javaClass)
                )
                startForeground(notificationId, notification)
                isForeground = true
            }
        }

        /**
         * Cancelling the notification stops the session, removes the notification and stops the
         * service.
         */
        override fun b(notificationId: Int, dismissedByUser: Boolean) {
            eventManager.stop()
            stopForeground(true)
            isForeground = false
            stopSelf()
            notificationManager.detachPlayer()
        }
    }

    private inner class MediaQueueNavigator(mediaSession: MediaSessionCompat) :
        b_2(mediaSession) {
        override fun u(player: w1, windowIndex: Int): MediaDescriptionCompat {
            return metadata?.f()!!
        }
    }

    private inner class SessionPlaybackPreparer : i_2 {
        private fun startWithConfig(configuration: AudioConfiguration, playWhenReady: Boolean) {
            // Runs on the main dispatcher. The skip state is refreshed with the new configuration
            // before the fetch, so it does not wait on the network.
            serviceScope.launch {
                eventManager.load(configuration)
                updatePlaybackState(playlist, configuration)
                try {
                    val mediaInfo = configuration.fetchMediaInfo()
                    eventManager.onMediaInfoLoaded(configuration, mediaInfo, playWhenReady)
                    metadata = mediaInfo.toMediaMetadata(metaData)
                    player.B(playWhenReady)
                    player.o(true)
                    // play the first non-blank url in source order
                    val url = mediaInfo.targetUrls.sortedWith(TargetUrl.sourceComparator)
                        .first { it.url.isNotBlank() }.url
                    player.V(
                        l1.c_2()
                            .u(url)
                            .s(MediaItemTag(configuration, mediaInfo))
                            .a()
                    )
                    player.b()
                }
                catch (e: MediaApi.MediaServiceException) {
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

        override fun p(uri: Uri, playWhenReady: Boolean, bundle: Bundle?) {
        }

        /**
         * A configuration in the bundle takes precedence. Only without one is the browser API
         * asked, and only then is a playlist loaded. An empty fallback playlist is rejected by
         * loadPlaylist. If neither source yields a configuration, preparation fails with an
         * exception.
         */
        override fun o(mediaId: String, playWhenReady: Boolean, bundle: Bundle?) {
            var configuration = bundle?.getParcelable<AudioConfiguration?>(
                "be.zaltator.audio.service.extra.AudioConfig"
            )

            if (configuration == null) {
                configuration = PlayerServiceManager.browserApi?.getAudioConfiguration(mediaId)
                configuration?.let {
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
                throw IllegalStateException("No config found")
            }
        }

        override fun l(playWhenReady: Boolean) {
        }

        override fun d(query: String, playWhenReady: Boolean, bundle: Bundle?) {
            PlayerServiceManager.browserApi?.subscribe(query) { pair ->
                pair?.let {
                    // A null result from the subscription is ignored. launch returns at once, so
                    // loadPlaylist below is not ordered after the media load.
                    val (mediaId, config) = it
                    startWithConfig(config, playWhenReady)
                    loadPlaylist(
                        playlist = PlayerServiceManager.browserApi?.getPlaylist(mediaId)
                            ?: Playlist(emptyList()), playWhenReady = true
                    )
                }
            }
        }

        override fun m(): Long {
            // The advertised actions depend on whether a browser API is registered.
            return if (PlayerServiceManager.browserApi != null) {
                101376L
            } else {
                33792L
            }
        }

        override fun a(
            player: w1,
            controlDispatcher: u0,
            command: String,
            extras: Bundle?,
            cb: ResultReceiver?
        ): Boolean {
            when (command) {
                "be.zaltator.audio.service.command.seekBy" -> {
                    // Seconds are truncated to a whole number before scaling to milliseconds. For
                    // example, 2.7 s from 10_000 ms gives 12_000 ms. A missing extra reads as 0.0,
                    // which seeks to the current position.
                    val seek = player.currentPosition + (extras?.getDouble("be.zaltator.audio.service.extra.seconds")
                        ?: 0.0).toLong() * 1000
                    val duration = player.duration
                    // -9223372036854775807 marks an unknown duration
                    val safeSeek = max(if (duration != -9223372036854775807L) min(seek, duration) else seek, 0L)
                    controlDispatcher.g(player, player.z(), safeSeek)
                }
                "be.zaltator.audio.service.command.seekToEnd" -> {
                    // Live items take a separate path from on-demand items, which seek to their
                    // duration.
                    if (isCurrentItemLive) {
                        player.s()
                    } else {
                        player.f(player.duration)
                    }
                }
                else -> return false
            }
            // True marks the command as handled. Unknown commands return false above.
            return true
        }
    }
}
