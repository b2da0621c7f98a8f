package player.callhandler

import android.app.Activity
import android.content.pm.PackageInfo
import be.zaltator.player.lib.FullscreenPlayerActivity
import be.zaltator.player.lib.LocalMediaServices
import be.zaltator.player.lib.LocalMediaServices.Companion.find
import be.zaltator.player.lib.LocalMediaServices.Companion.json
import be.zaltator.player.lib.LocalMediaServices.Companion.videoArgs
import be.zaltator.player.lib.LocalMediaServices.Companion.waitFor
import be.zaltator.player.lib.PlayerView
import be.zaltator.player.lib.model.VideoConfiguration
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.addescription.GoogleImaAdDescription
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The video channel as PlayerPlugin registers it. */
@RunWith(RobolectricTestRunner::class)
class VideoPlaybackHandlerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val engine = FlutterEngine(app)
    private val handler = VideoPlaybackHandler(app).also {
        MethodChannel(engine.dartExecutor, CHANNEL).setMethodCallHandler(it)
    }
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun call(method: String, args: Any?): List<Any?> {
        val replies = mutableListOf<Any?>()
        MethodChannel(engine.dartExecutor.peer, CHANNEL).invokeMethod(method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { replies += result }
            override fun error(code: String, message: String?, details: Any?) { replies += "error: $code" }
            override fun notImplemented() { replies += "notImplemented" }
        })
        return replies
    }

    @Test
    fun playOpensTheFullscreenPlayerWithTheMediaSource() {
        val services = LocalMediaServices(json(LocalMediaServices.MEDIA))
        handler.setActivity(host)

        assertEquals(listOf(true), call("play", videoArgs()))

        // The started intent carries the configuration; the test points it at the local media services.
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(FullscreenPlayerActivity::class.java.name, intent.component!!.className)
        val configuration = intent.getParcelableExtra<VideoConfiguration>("Configuration")!!
        intent.putExtra("Configuration", configuration.copy(env = services.env))
        val activity = Robolectric.buildActivity(FullscreenPlayerActivity::class.java, intent).setup().get()
        val player = activity.window.decorView.find<PlayerView>()!!.player
        waitFor { player.source != null }

        val source = player.source
        assertEquals(listOf("https://cdn.example/v.mpd", "https://cdn.example/v.m3u8"), source.sources.map { it.src })
        assertEquals(listOf(SourceType.DASH, SourceType.HLS), source.sources.map { it.type })
        assertTrue(source.sources.all { it.drm != null })
        assertEquals("https://img.example/native_mobile_width400/poster.jpg", source.poster)
        assertTrue(source.ads is GoogleImaAdDescription)
        assertTrue(services.videoRequests.first().path!!.startsWith("/videos/pbs-pub-1?vrtPlayerToken=tok-1"))
        assertFalse("autoplay plays", player.isPaused)
    }

    @Test
    fun withoutAnActivityTheChannelAnswersItsError() {
        assertEquals(listOf("error: You can not launch Activities from the background."), call("play", videoArgs()))
        assertEquals(listOf("error: Unable to access activity context"), call("is_youtube_api_service_available", null))
    }

    @Test
    fun youTubeAvailabilityFollowsTheInstalledAppAndPlayStartsItsIntent() {
        handler.setActivity(host)
        assertEquals(listOf(false), call("is_youtube_api_service_available", null))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.youtube" })
        assertEquals(listOf(true), call("is_youtube_api_service_available", null))

        val args = mapOf("developerKey" to "key", "videoId" to "abc", "timeMillis" to 1500, "autoPlay" to true, "lightBoxMode" to false)
        assertEquals(listOf(true), call("play_youtube", args))
        val intent = shadowOf(host).nextStartedActivity
        assertEquals("com.google.android.youtube", intent.`package`)
        assertEquals("abc", intent.getStringExtra("video_id"))
        assertEquals(1500, intent.getIntExtra("start_time_millis", 0))
        assertTrue(intent.getBooleanExtra("autoplay", false))
        assertFalse(intent.getBooleanExtra("lightbox_mode", true))
    }

    private companion object {
        const val CHANNEL = "be.zaltator.player/vrt_video_player"
    }
}
