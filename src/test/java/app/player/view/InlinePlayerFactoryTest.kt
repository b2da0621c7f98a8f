package app.player.view

import android.app.Activity
import be.zaltator.player.lib.LocalMediaServices.Companion.videoArgs
import be.zaltator.player.lib.LocalMediaServices.Companion.waitFor
import be.zaltator.player.lib.PlayerView
import be.zaltator.player.lib.PopoutPlayerActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InlinePlayerFactoryTest {

    @Test
    fun inlineViewActsOnItsPlayerAndStreamsItsEvents() {
        val engine = FlutterEngine(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        InlinePlayerFactory(engine.dartExecutor).also {
            engine.platformViewRegistry.registerViewFactory("be.zaltator.player/vrt_player.InlineVideoPlayer", it)
            it.setActivity(activity)
        }

        // Flutter creates the view with the creation params encoded by the factory's codec.
        val factory = engine.platformViewRegistry.getFactory("be.zaltator.player/vrt_player.InlineVideoPlayer")
        val args = videoArgs(mediaUri = "http://127.0.0.1:9/clip.m3u8") + ("ad" to null)
        val view = factory.create(activity, 7, factory.createArgsCodec.decodeMessage(factory.createArgsCodec.encodeMessage(args))).view as PlayerView
        activity.setContentView(view)
        val player = view.player

        val peer = engine.dartExecutor.peer
        val events = mutableListOf<Map<*, *>>()
        peer.setMessageHandler("be.zaltator.player/inline_vrt_video_player_events_7") { message, _ ->
            events += JSONMethodCodec.INSTANCE.decodeEnvelope(message) as Map<*, *>
        }
        MethodChannel(peer, "be.zaltator.player/inline_vrt_video_player_events_7", JSONMethodCodec.INSTANCE).invokeMethod("listen", null)
        val channel = MethodChannel(peer, "be.zaltator.player/inline_vrt_video_player_7")
        waitFor { !player.isPaused }

        channel.invokeMethod("pause", null)
        assertTrue(player.isPaused)
        channel.invokeMethod("play", null)
        assertFalse(player.isPaused)
        channel.invokeMethod("seek", mapOf("seconds" to 12))
        assertEquals(12.0, player.currentTime, 0.0)
        channel.invokeMethod("mute", null)
        assertTrue(player.isMuted)
        channel.invokeMethod("unmute", null)
        assertFalse(player.isMuted)
        channel.invokeMethod("stop", null)
        assertTrue(player.isPaused)
        assertEquals(0.0, player.currentTime, 0.0)
        channel.invokeMethod("disable_player_ui", null)
        assertEquals("player.ui.controlBar.hide();", player.javaScript.scripts.last())
        channel.invokeMethod("enable_player_ui", null)
        assertEquals("player.ui.controlBar.show();", player.javaScript.scripts.last())

        channel.invokeMethod("go_fullscreen", null)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PopoutPlayerActivity::class.java.name, intent.component!!.className)
        val popout = Robolectric.buildActivity(PopoutPlayerActivity::class.java, intent).setup().get()
        assertSame(view, popout.getValsaFenView())
        channel.invokeMethod("go_inline", null)
        assertFalse(view.fullScreenManager.isFullScreen)
        assertTrue(popout.isFinishing)

        assertEquals(
            listOf(
                mapOf("runtimeType" to "stateUpdate", "state" to "loading"),
                mapOf("runtimeType" to "stateUpdate", "state" to "loaded"),
                mapOf("runtimeType" to "stateUpdate", "state" to "playing"),
                mapOf("runtimeType" to "stateUpdate", "state" to "paused"),
                mapOf("runtimeType" to "stateUpdate", "state" to "playing"),
                mapOf("runtimeType" to "timeUpdate", "currentTime" to 12, "duration" to null),
                mapOf("runtimeType" to "volumeChanged", "muted" to true, "volume" to 0),
                mapOf("runtimeType" to "volumeChanged", "muted" to false, "volume" to 1),
            ),
            events.take(8),
        )
    }
}
