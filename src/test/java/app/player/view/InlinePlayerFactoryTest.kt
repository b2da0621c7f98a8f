/*
 * Runs InlinePlayerFactory inside a FlutterEngine with a Robolectric activity and plays Dart's
 * side through the executor's peer messenger. The factory is registered under its view type, and a
 * view is created with id 7. Channels named with that id carry commands to the view and events
 * back from it. Each command is checked on the PlayerView's player, fullscreen passes the same
 * view to PopoutPlayerActivity and back, and the event stream is compared in order at the end.
 */
package app.player.view

import android.app.Activity
import be.zaltator.player.lib.*
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InlinePlayerFactoryTest {

    @Test
    fun inlineViewActsOnItsPlayerAndStreamsItsEvents() {
        val engine = FlutterEngine(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        InlinePlayerFactory(engine.dartExecutor).also {
            engine.platformViewRegistry.registerViewFactory("be.zaltator.player/vrt_player.InlineVideoPlayer", it)
            // The activity is set on the factory before any view is created.
            it.setActivity(activity)
        }

        // Flutter creates the view with the creation params encoded by the factory's codec.
        val factory = engine.platformViewRegistry.getFactory("be.zaltator.player/vrt_player.InlineVideoPlayer")
        val args = videoArgs(mediaUri = "http://127.0.0.1:9/clip.m3u8") + ("ad" to null)
        // The args go through the factory's own codec both ways, as Flutter would send them, and
        // id 7 fixes the channel names used below.
        val view = factory.create(activity, 7, factory.createArgsCodec.decodeMessage(factory.createArgsCodec.encodeMessage(args))).view as PlayerView
        activity.setContentView(view)
        val player = view.player

        val peer = engine.dartExecutor.peer
        val events = mutableListOf<Map<*, *>>()
        // Events arrive as JSON envelopes, and each one is decoded into a map and kept in arrival
        // order.
        peer.setMessageHandler("be.zaltator.player/inline_vrt_video_player_events_7") { message, _ ->
            events += JSONMethodCodec.INSTANCE.decodeEnvelope(message) as Map<*, *>
        }
        // An event stream sends nothing until listen is invoked on its channel.
        MethodChannel(peer, "be.zaltator.player/inline_vrt_video_player_events_7", JSONMethodCodec.INSTANCE).invokeMethod("listen", null)
        val channel = MethodChannel(peer, "be.zaltator.player/inline_vrt_video_player_7")
        // Each handled method is answered with null, so Flutter's call completes.
        fun call(method: String, args: Any? = null) {
            // Starts as a non-null marker, so a call that is never answered also fails the null
            // check.
            var reply: Any? = "no reply"
            channel.invokeMethod(method, args, object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(code: String, message: String?, details: Any?) { reply = code }
                override fun notImplemented() { reply = "not implemented" }
            })
            assertNull(method, reply)
        }
        // Playback starts by itself after loading, so commands are sent only once the player is
        // playing.
        waitFor { !player.isPaused }

        call("pause")
        assertTrue(player.isPaused)
        call("play")
        assertFalse(player.isPaused)
        call("seek", mapOf("seconds" to 12))
        assertEquals(12.0, player.currentTime, 0.0)
        call("mute")
        assertTrue(player.isMuted)
        call("unmute")
        assertFalse(player.isMuted)
        call("stop")
        // stop both pauses and rewinds to zero.
        assertTrue(player.isPaused && player.currentTime == 0.0)
        call("disable_player_ui")
        // The UI is shown and hidden by JavaScript sent to the player, and the last script tells
        // which.
        assertEquals("player.ui.controlBar.hide();", player.javaScript.scripts.last())
        call("enable_player_ui")
        assertEquals("player.ui.controlBar.show();", player.javaScript.scripts.last())

        call("go_fullscreen")
        // go_fullscreen starts PopoutPlayerActivity, and the activity built from that intent must
        // hold the very same view.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PopoutPlayerActivity::class.java.name, intent.component!!.className)
        val popout = Robolectric.buildActivity(PopoutPlayerActivity::class.java, intent).setup().get()
        assertSame(view, popout.getValsaFenView())
        call("go_inline")
        assertFalse(view.fullScreenManager.isFullScreen)
        // go_inline leaves fullscreen and finishes the popout activity.
        assertTrue(popout.isFinishing)

        // The first eight events cover the load states, the pause and play, the seek time, then
        // mute and unmute; each label uses state, else currentTime, else muted.
        assertEquals(
            listOf("stateUpdate:loading", "stateUpdate:loaded", "stateUpdate:playing", "stateUpdate:paused", "stateUpdate:playing",
                "timeUpdate:12", "volumeChanged:true", "volumeChanged:false"),
            events.take(8).map { "${it["runtimeType"]}:${it["state"] ?: it["currentTime"] ?: it["muted"]}" },
        )
    }
}
