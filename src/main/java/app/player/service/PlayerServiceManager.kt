/*
 * Process-wide entry point that forwards playback commands to the running PlayerService. Some
 * commands call the static service instance directly. Others go through a lazily created, shared
 * MusicServiceConnection. Commands sent through connectAndRun run only after the connection
 * reports success. When no connection exists and no context is given, they are silently dropped.
 * Setting a listener or calling bindService creates the connection, and reset or disconnect
 * discards it.
 */
package app.player.service

import android.content.ComponentName
import android.content.Context
import androidx.core.os.bundleOf
import app.player.model.PlayerState
import be.zaltator.player.audio.MusicServiceConnection
import be.zaltator.player.audio.PlayerService
import be.zaltator.player.audio.model.AudioConfiguration
import be.zaltator.player.audio.model.Playlist
import be.zaltator.player.core.MetaData

object PlayerServiceManager {
    var listener: PlayerServiceListener? = null
        set(value) {
            field = value
            // Only registering a listener binds the service; clearing it does not.
            if (value != null) PlayerService.instance?.let { bindService(it) }
        }

    /**
     * Null whenever no PlayerService instance exists.
     */
    val playbackState: PlayerState? get() = PlayerService.instance?.playerState

    val metaData: MetaData? get() = PlayerService.instance?.metaData

    var browserApi: MediaBrowserApi? = null

    private var connection: MusicServiceConnection? = null

    /**
     * Clearing the listener does not bind anything; disconnect then drops the connection, so the
     * next command builds a fresh one.
     */
    fun reset() {
        listener = null
        disconnect()
    }

    /**
     * The service instance doubles as the context for binding; if it is null, the command runs
     * only when a connection already exists.
     */
    fun play() = connectAndRun(PlayerService.instance) { it.transportControls?.play() }

    fun pause() = connectAndRun(PlayerService.instance) { it.transportControls?.pause() }

    /**
     * Direct calls bypass the connection and do nothing when the service is not running.
     */
    fun skipPrevious() {
        PlayerService.instance?.skipToPrevious()
    }

    fun resume() {
        play()
    }

    fun skipNext() = PlayerService.instance?.skipToNext()

    fun stopPlayback() {
        PlayerService.instance?.reset()
    }

    fun seekBy(seconds: Double) = connectAndRun(PlayerService.instance) {
        it.sendCommand(
                "be.zaltator.audio.service.command.seekBy",
                bundleOf("be.zaltator.audio.service.extra.seconds" to seconds)
        )
    }

    fun seekTo(seconds: Double) = connectAndRun(PlayerService.instance) {
        // Seconds become milliseconds truncated toward zero, e.g. 1.5 gives 1500 and 0.0019 gives
        // 1.
        it.transportControls?.seekTo((seconds * 1000).toLong())
    }

    fun playPlaylist(playlist: Playlist, playWhenReady: Boolean) {
        PlayerService.instance?.loadPlaylist(playlist, playWhenReady)
    }

    fun search(context: Context, query: String) =
            connectAndRun(context) {
                it.transportControls?.playFromSearch(query, null)
            }

    fun playConfiguration(
            context: Context,
            configuration: AudioConfiguration,
            playWhenReady: Boolean
    ) {
        connectAndRun(context) {
            it.transportControls?.playOrPrepare(configuration, playWhenReady)
        }
    }

    /**
     * The callback's connection parameter shadows the field; on an unsuccessful connection the
     * block is skipped without any error.
     */
    fun connectAndRun(context: Context?, block: (MusicServiceConnection) -> Unit) {
        if (null != context) bindService(context)
        connection?.whenConnected { connection, success ->
            if (success) block(connection)
        }
    }

    fun bindService(context: Context) {
        // The lock keeps concurrent callers from creating two connections, and the application
        // context keeps an activity from being retained.
        synchronized(this) {
            if (null == connection) {
                connection =
                        MusicServiceConnection(
                                context.applicationContext,
                                ComponentName(context.applicationContext, PlayerService::class.java)
                        )
            }
        }
    }

    fun disconnect() {
        connection?.disconnect()
        // Nulling the field lets the next bindService create a new connection.
        connection = null
    }
}
