package be.zaltator.player.audio

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.util.ReflectionHelpers

/** Robolectric has no media session service: route a framework MediaController to the session of its token. */
@Implements(MediaSession::class)
class RoutedMediaSession {
    @RealObject
    lateinit var session: MediaSession
    private var callback: MediaSession.Callback? = null
    private var handler: Handler? = null
    var storedMetadata: MediaMetadata? = null
    var storedState: PlaybackState? = null

    @Implementation
    protected fun setCallback(callback: MediaSession.Callback?, handler: Handler?) {
        this.callback = callback
        this.handler = handler ?: Handler(Looper.myLooper() ?: Looper.getMainLooper())
        if (this !in sessions) sessions += this
    }

    @Implementation
    protected fun setMetadata(metadata: MediaMetadata?) {
        storedMetadata = metadata
    }

    @Implementation
    protected fun setPlaybackState(state: PlaybackState?) {
        storedState = state
    }

    @Implementation
    protected fun release() {
        sessions -= this
    }

    fun post(block: MediaSession.Callback.() -> Unit) {
        val callback = callback ?: return
        handler?.post { callback.block() }
    }

    companion object {
        val sessions = mutableListOf<RoutedMediaSession>()

        fun of(controller: MediaController) =
            sessions.lastOrNull { it.session.sessionToken == controller.sessionToken } ?: sessions.lastOrNull()

        @JvmStatic
        @Resetter
        fun reset() {
            sessions.clear()
        }
    }
}

@Implements(MediaController::class)
class RoutedMediaController : ShadowMediaController() {
    @RealObject
    lateinit var controller: MediaController

    @Implementation
    override fun getMetadata(): MediaMetadata? = RoutedMediaSession.of(controller)?.storedMetadata

    @Implementation
    override fun getPlaybackState(): PlaybackState? = RoutedMediaSession.of(controller)?.storedState

    @Implementation
    protected fun sendCommand(command: String, args: Bundle?, cb: ResultReceiver?) {
        RoutedMediaSession.of(controller)?.post { onCommand(command, args, cb) }
    }
}

@Implements(MediaController.TransportControls::class)
class RoutedTransportControls {
    @RealObject
    lateinit var controls: MediaController.TransportControls

    private fun send(block: MediaSession.Callback.() -> Unit) {
        val controller = ReflectionHelpers.getField<MediaController>(controls, "this$0")
        RoutedMediaSession.of(controller)?.post(block)
    }

    @Implementation fun play() = send { onPlay() }
    @Implementation fun pause() = send { onPause() }
    @Implementation fun seekTo(pos: Long) = send { onSeekTo(pos) }
    @Implementation fun playFromMediaId(id: String, extras: Bundle?) = send { onPlayFromMediaId(id, extras) }
    @Implementation fun prepareFromMediaId(id: String, extras: Bundle?) = send { onPrepareFromMediaId(id, extras) }
}
