package player.callhandler

import android.app.Activity
import android.content.pm.PackageInfo
import be.zaltator.player.lib.*
import be.zaltator.player.lib.model.VideoConfiguration
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.addescription.GoogleImaAdDescription
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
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

    private fun call(method: String, args: Any?): Any? {
        var reply: Any? = null
        MethodChannel(engine.dartExecutor.peer, CHANNEL).invokeMethod(method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(code: String, message: String?, details: Any?) { reply = "error: $code" }
            override fun notImplemented() {}
        })
        return reply
    }

    @Test
    fun playOpensTheFullscreenPlayerWithTheMediaSource() {
        val services = LocalMediaServices(json(MEDIA_JSON))
        handler.activity = host
        assertEquals(true, call("play", videoArgs()))

        // The started intent carries the configuration; the test points it at the local media services.
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(FullscreenPlayerActivity::class.java.name, intent.component!!.className)
        intent.putExtra("Configuration", intent.getParcelableExtra<VideoConfiguration>("Configuration")!!.copy(env = services.env))
        val player = Robolectric.buildActivity(FullscreenPlayerActivity::class.java, intent).setup().get().playerView().player
        waitFor { player.source != null }

        val source = player.source
        assertEquals(listOf("https://cdn.example/v.mpd" to SourceType.DASH, "https://cdn.example/v.m3u8" to SourceType.HLS),
            source.sources.map { it.src to it.type })
        assertTrue(source.sources.all { it.drm != null })
        assertEquals("https://img.example/native_mobile_width400/poster.jpg", source.poster)
        assertTrue(source.ads is GoogleImaAdDescription)
        assertFalse("autoplay plays", player.isPaused)
    }

    @Test
    fun withoutAnActivityTheChannelAnswersItsError() {
        assertEquals("error: You can not launch Activities from the background.", call("play", videoArgs()))
        assertEquals("error: Unable to access activity context", call("is_youtube_api_service_available", null))
    }

    @Test
    fun youTubeAvailabilityFollowsTheInstalledAppAndPlayStartsItsIntent() {
        handler.activity = host
        assertEquals(false, call("is_youtube_api_service_available", null))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.youtube" })
        assertEquals(true, call("is_youtube_api_service_available", null))

        val args = mapOf("developerKey" to "key", "videoId" to "abc", "timeMillis" to 1500, "autoPlay" to true, "lightBoxMode" to false)
        assertEquals(true, call("play_youtube", args))
        val intent = shadowOf(host).nextStartedActivity
        assertEquals("com.google.android.youtube", intent.`package`)
        assertEquals(listOf("key", "abc", 1500, true, false),
            listOf("developer_key", "video_id", "start_time_millis", "autoplay", "lightbox_mode").map { intent.extras!!.get(it) })
    }

    private companion object {
        const val CHANNEL = "be.zaltator.player/vrt_video_player"
    }
}
