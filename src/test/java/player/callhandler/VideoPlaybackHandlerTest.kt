/*
 * Sends Dart's video-channel calls to a VideoPlaybackHandler on a real FlutterEngine and checks
 * what Android does with them. play starts FullscreenPlayerActivity from the host activity, and
 * its player gets its source from the media services the settings environment points at.
 * play_youtube starts the YouTube app's intent. handler.activity must be set first; without it,
 * both play and the YouTube check answer errors. tearDown clears the global settings environment
 * and stops the local server.
 */
package player.callhandler

import android.app.Activity
import android.content.pm.PackageInfo
import android.view.View
import app.flutter.args.settingsEnvironment
import app.media.server.MediaServicesServer
import be.zaltator.mobile.lib.model.Env
import be.zaltator.player.lib.*
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.addescription.GoogleImaAdDescription
import com.valsafen.android.internal.ima.ImaController
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.junit.After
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
    /**
     * Registered on the engine's executor; the test calls from its peer, as Dart would.
     */
    private val handler = VideoPlaybackHandler(app).also {
        MethodChannel(engine.dartExecutor, CHANNEL).setMethodCallHandler(it)
    }
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val services = MediaServicesServer().start()

    private fun call(method: String, args: Any?): Any? {
        // Null unless an answer comes during the call; an error becomes "error: " plus its code.
        var reply: Any? = null
        MethodChannel(engine.dartExecutor.peer, CHANNEL).invokeMethod(method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(code: String, message: String?, details: Any?) { reply = "error: $code" }
            override fun notImplemented() {}
        })
        return reply
    }

    @After
    fun tearDown() {
        settingsEnvironment = null
        services.stop()
    }

    /** Dart's `play`, and the fullscreen player that Android starts from it. */
    private fun play(mediaReference: String): PlayerView {
        assertEquals(true, call("play", videoArgs("vrtmediareference://$mediaReference")))
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(FullscreenPlayerActivity::class.java.name, intent.component!!.className)
        // Builds the activity from the very intent the handler started, so it sees the handler's
        // extras.
        return Robolectric.buildActivity(FullscreenPlayerActivity::class.java, intent).setup().get().playerView()
    }

    @Test
    fun playOpensTheFullscreenPlayerWithTheMediaSourceFromTheSettingsMediaServices() {
        // An orig poster url, a DRM token, and hls then dash targets.
        services.put("pbs-pub-1", MediaServicesServer.Item(posterImageUrl = "https://img.example/orig/poster.jpg", drm = "drm-tok",
            targetUrls = listOf("hls" to "https://cdn.example/v.m3u8", "mpeg_dash" to "https://cdn.example/v.mpd")))
        services.put("pbs-pub-2", MediaServicesServer.Item(errorCode = "CONTENT_AVAILABLE_ONLY_IN_BE"))
        settingsEnvironment = Env.Local(services.baseUrl, services.baseUrl)
        handler.activity = host
        val view = play("pbs-pub-1")
        val player = view.player
        // The source is set only after the media services answer, so this waits for it.
        waitFor { player.source != null }

        val source = player.source
        // Dash comes first though the item lists hls first, and every source carries the DRM.
        assertEquals(listOf("https://cdn.example/v.mpd" to SourceType.DASH, "https://cdn.example/v.m3u8" to SourceType.HLS),
            source.sources.map { it.src to it.type })
        assertTrue(source.sources.all { it.drm != null })
        // The orig segment of the poster path becomes native_mobile_width400.
        assertEquals("https://img.example/native_mobile_width400/poster.jpg", source.poster)
        assertTrue(source.ads is GoogleImaAdDescription)
        assertFalse("autoplay plays", player.isPaused)
        // Native IMA was asked for the source's ads: the controller made its IMA loader for the request.
        val adsLoader = ImaController::class.java.getDeclaredField("adsLoader").apply { isAccessible = true }
        assertNotNull(adsLoader.get(view.imaController))

        // An id that the media services refuse shows the error view.
        val refused = play("pbs-pub-2").playerErrorView!!
        waitFor { refused.visibility == View.VISIBLE }
        // Each id was looked up under /videos/, in play order once repeats are dropped.
        assertEquals(listOf("/videos/pbs-pub-1", "/videos/pbs-pub-2"), services.requests.filter { it.startsWith("/videos/") }.distinct())
    }

    @Test
    fun withoutAnActivityTheChannelAnswersItsError() {
        assertEquals("error: You can not launch Activities from the background.", call("play", videoArgs()))
        // Here the message text is carried as the error code.
        assertEquals("error: Unable to access activity context", call("is_youtube_api_service_available", null))
    }

    @Test
    fun youTubeAvailabilityFollowsTheInstalledAppAndPlayStartsItsIntent() {
        handler.activity = host
        // Only true once the YouTube package is installed in the shadow package manager.
        assertEquals(false, call("is_youtube_api_service_available", null))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.youtube" })
        assertEquals(true, call("is_youtube_api_service_available", null))

        val args = mapOf("developerKey" to "key", "videoId" to "abc", "timeMillis" to 1500, "autoPlay" to true, "lightBoxMode" to false)
        assertEquals(true, call("play_youtube", args))
        val intent = shadowOf(host).nextStartedActivity
        assertEquals("com.google.android.youtube", intent.`package`)
        // Each argument lands under its own extra name, with 1500 kept as an Int.
        assertEquals(listOf("key", "abc", 1500, true, false),
            listOf("developer_key", "video_id", "start_time_millis", "autoplay", "lightbox_mode").map { intent.extras!!.get(it) })
    }

    private companion object {
        const val CHANNEL = "be.zaltator.player/vrt_video_player"
    }
}
