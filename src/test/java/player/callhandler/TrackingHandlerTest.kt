/*
 * Drives TrackingHandler over its method channel while audio plays through PlayerHandler, with a
 * logged-in test user, a local media services server and a local resume-points server. Progress is
 * checked in three places: the tracking channel's answers, the tracker's local SharedPreferences
 * and the per-user map on the resume server. The ProgressTracker lives in the global
 * TrackerRegistry, so each test registers its own, and setUp and tearDown remove any left over.
 * Tracking calls are pumped until answered; audio calls are not. Playback progress is read from
 * the time updates on the event stream.
 */
package player.callhandler

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.media.MediaBrowserServiceCompat
import app.config.LoginTestEnv
import app.config.VrtLogin
import app.media.server.MediaServicesServer
import app.player.model.TrackerRegistry
import app.player.progress.ProgressTracker
import app.player.service.PlayerServiceManager
import app.resume.model.ResumePoint
import be.zaltator.mobile.lib.model.Env
import be.zaltator.player.audio.PlayerService
import be.zaltator.player.audio.RoutedMediaController
import be.zaltator.player.audio.RoutedMediaSession
import be.zaltator.player.audio.RoutedTransportControls
import be.zaltator.player.audio.model.AudioConfiguration
import be.zaltator.player.core.MediaUri
import be.zaltator.player.core.ProgressConfig
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodCodec
import io.flutter.plugin.common.StandardMethodCodec
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.resumepoints.ResumePointsServer
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The tracking jobs as Dart drives them, with audio playing through the audio channel. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RoutedMediaSession::class, RoutedMediaController::class, RoutedTransportControls::class])
class TrackingHandlerTest {

    /**
     * A data class, so an error reply compares by value in assertEquals; inside this class the
     * name hides kotlin.Error.
     */
    private data class Error(val code: String, val message: String?)

    private val app = RuntimeEnvironment.getApplication()
    private val media = MediaServicesServer().start()
    private val resume = ResumePointsServer(LoginTestEnv.backend::userOf)
    /**
     * Media services on the local media server and resume points on the resume server; passed to
     * every tracker and to playReference.
     */
    private val env = Env.Local(media.baseUrl, resume.url)
    private val service = Robolectric.buildService(PlayerService::class.java)
    private val engine = FlutterEngine(app)
    private val events = CopyOnWriteArrayList<Map<*, *>>()
    /**
     * The tracker's local progress: each value is "time,duration,updatedMillis" keyed by media id,
     * as the tests write "20.0,60.0,$now".
     */
    private val local = app.getSharedPreferences("be.zaltator.player.lib.tracking.progress", Context.MODE_PRIVATE)
    /**
     * The logged-in user's sub, under which the resume server keeps that user's points.
     */
    private lateinit var user: String

    /** PlayerPlugin's audio and tracking part (the plugin also needs the video stack). */
    private class Channels : FlutterPlugin {
        override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
            val audio = PlayerHandler(binding.applicationContext)
            MethodChannel(binding.binaryMessenger, AUDIO).setMethodCallHandler(audio)
            EventChannel(binding.binaryMessenger, EVENTS, JSONMethodCodec.INSTANCE).setStreamHandler(audio)
            MethodChannel(binding.binaryMessenger, TRACKING).setMethodCallHandler(TrackingHandler())
        }

        override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
    }

    @Before
    fun setUp() {
        LoginTestEnv.init()
        // Login comes first, since sync needs a logged-in user; runBlocking waits for the suspend
        // call.
        user = runBlocking { LoginTestEnv.loggedIn() }.userInfo!!.sub!!
        // Other tests may leave a ProgressTracker in the global registry; the test for an
        // unregistered tracker depends on none being there.
        TrackerRegistry.trackers.removeIf { it is ProgressTracker }
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlayerService::class.java),
            service.create().get().onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        engine.plugins.add(Channels())
        engine.dartExecutor.peer.setMessageHandler(EVENTS) { message, _ ->
            message?.let { events += JSONMethodCodec.INSTANCE.decodeEnvelope(it) as Map<*, *> }
        }
        // The event stream uses the JSON codec, so listen must be sent with it.
        call("listen", channel = EVENTS, codec = JSONMethodCodec.INSTANCE)
    }

    @After
    fun tearDown() {
        TrackerRegistry.trackers.removeIf { it is ProgressTracker }
        PlayerServiceManager.reset()
        service.destroy()
        media.stop()
        resume.close()
    }

    /** Calls [method] as Dart does and waits for the reply: the value, an [Error] or "notImplemented". */
    private fun call(method: String, arguments: Any? = null, channel: String = TRACKING, codec: MethodCodec = StandardMethodCodec.INSTANCE): Any? {
        // Collects every answer; firstOrNull gives the first, or null both for a success with null
        // and for no answer yet.
        val replies = CopyOnWriteArrayList<Any?>()
        MethodChannel(engine.dartExecutor.peer, channel, codec).invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { replies += result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies += Error(errorCode, errorMessage) }
            override fun notImplemented() { replies += "notImplemented" }
        })
        // Only tracking calls wait for their answer, which may come after looper turns; audio
        // calls return at once, so a later answer to them is not seen.
        if (channel == TRACKING) pump { replies.isNotEmpty() }
        return replies.firstOrNull()
    }

    /** Runs the main looper (also the player's clock) in 10 ms steps until [done]. */
    private fun pump(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            // Only the last five events go into the failure message.
            check(System.currentTimeMillis() < end) { "timed out, events: ${events.takeLast(5)}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    /**
     * currentTime of every time update after index from, in order.
     */
    private fun times(from: Int) = events.drop(from).filter { it["runtimeType"] == "timeUpdate" }.map { (it["currentTime"] as Number).toDouble() }
    private fun state() = events.lastOrNull { it["runtimeType"] == "stateUpdate" }?.get("state")

    /** Loads [uri] through the audio channel and plays until [done] holds for the times it reports. */
    private fun play(uri: String, track: Boolean = true, resume: Boolean = false, done: (List<Double>) -> Boolean) {
        // Marks the stream so only this load's time updates reach done.
        val mark = events.size
        call("load", mapOf("autoPlay" to true, "configuration" to mapOf(
            "mediaUri" to uri, "environment" to "production", "shouldLog" to false, "webExclusive" to false, "paid" to false, "allowedPlayerActions" to emptyList<Any>(),
            "progressConfig" to mapOf("shouldTrackProgress" to track, "shouldResumeFromProgress" to resume),
        )), channel = AUDIO)
        pump { done(times(mark)) }
    }

    /** A media reference played from the media services replacement (Dart names only production or staging). */
    private fun playReference(id: String, seconds: Int, done: (List<Double>) -> Boolean) {
        media.put(id, MediaServicesServer.Item(targetUrls = listOf("mp3" to media.audioUrl(seconds))))
        val mark = events.size
        // Bypasses the audio channel: the configuration carries env directly, with progress
        // tracking on.
        PlayerServiceManager.playConfiguration(app, AudioConfiguration(MediaUri.Vrt(id), env = env, progressConfig = ProgressConfig(true)), true)
        pump { done(times(mark)) }
    }

    /**
     * The current user's points on the resume server, created empty on first use so tests can put
     * into it.
     */
    private val remote get() = resume.points.getOrPut(user) { ConcurrentHashMap() }
    private fun point(id: String, time: Double, updated: Long) = ResumePoint(id, time, 100.0, time.toInt(), updated)

    @Test
    fun progressOfPlayingTrackedItemsIsSavedAndListedNewestFirst() {
        TrackerRegistry.register(ProgressTracker(app, env = env, useStaging = false))
        // Distinct tone lengths give five distinct urls, hence five media ids.
        val (first, second, finished, untracked, untouched) = listOf(30, 31, 2, 32, 33).map { media.audioUrl(it) }
        play(first) { it.any { t -> t >= 2.0 } }
        play(second) { it.any { t -> t >= 1.0 } }
        play(finished) { state() == "ended" }
        play(untracked, track = false) { it.any { t -> t >= 1.0 } }
        // Paused at its first position report, which is at 0 s.
        play(untouched) { it.isNotEmpty() }
        call("pause", channel = AUDIO)

        // Its single report, at 0 s, is already stored.
        assertEquals(0.0, (call("get_progress", untouched) as Map<*, *>)["time"])
        val progress = call("get_progress", first) as Map<*, *>
        assertTrue(progress["time"] as Double >= 2.0)
        assertEquals(30.0, progress["duration"])
        assertEquals(false, progress["isComplete"])
        // A track played to its end is stored at its full 2 s and complete.
        assertEquals(mapOf("time" to 2.0, "duration" to 2.0, "isComplete" to true), call("get_progress", finished))
        // track=false stores nothing, so get_progress answers null.
        assertNull(call("get_progress", untracked))
        // Newest first: second was played after first; the finished, untracked and 0 s items are
        // not listed.
        assertEquals(listOf(second, first), call("get_in_progress_media_ids", 10))
    }

    @Test
    fun loadingSeeksToTheNewestOfLocalAndRemoteProgress() {
        TrackerRegistry.register(ProgressTracker(app, env = env, useStaging = false))
        val (localNewer, remoteNewer) = listOf(60, 61).map { media.audioUrl(it) }
        val now = System.currentTimeMillis()
        // Both local entries sit at 20 s with timestamp now; on the server, localNewer is 1 s
        // older and remoteNewer 1 s newer, both at 40 s, so the loads should start at 20 s and 40
        // s.
        local.edit().putString(localNewer, "20.0,60.0,$now").putString(remoteNewer, "20.0,61.0,$now").commit()
        remote[localNewer] = point(localNewer, 40.0, now - 1_000)
        remote[remoteNewer] = point(remoteNewer, 40.0, now + 1_000)

        listOf(localNewer to 20.0, remoteNewer to 40.0).forEach { (uri, newest) ->
            call("pause", channel = AUDIO)
            val mark = events.size
            // track=false keeps this playback from writing progress that would change the
            // comparison for the next item.
            play(uri, track = false, resume = true) { it.any { t -> t >= newest } }
            // No report between 1 s and one second short of the target means the player jumped
            // there instead of playing up to it; reports below 1 s allow for the start before the
            // seek, and newest + 5 allows for play afterwards.
            assertTrue(times(mark).none { it in 1.0..newest - 1 || it > newest + 5 })
        }
    }

    @Test
    fun markAsCompleteAndRemoveReachTheServer() {
        TrackerRegistry.register(ProgressTracker(app, env = env, useStaging = false))
        playReference("m-1", 30) { it.any { t -> t >= 1.0 } }
        call("pause", channel = AUDIO)

        // Calls take the full media reference, while the server keys the point by the bare id m-1.
        assertNull(call("mark_as_complete", "vrtmediareference://m-1"))
        // Marking complete sets the time to the 30 s duration.
        assertEquals(mapOf("time" to 30.0, "duration" to 30.0, "isComplete" to true), call("get_progress", "vrtmediareference://m-1"))
        // The upload happens after the answer, so this waits for it.
        pump { remote["m-1"]?.currentTimeInSeconds == 30.0 }

        assertNull(call("remove_progress", "vrtmediareference://m-1"))
        assertNull(call("get_progress", "vrtmediareference://m-1"))
        // The removal also reaches the server after the answer.
        pump { "m-1" !in remote }
    }

    @Test
    fun updateRemoteProgressMergesNewestAndUploadsLocalOnlyOnes() {
        TrackerRegistry.register(ProgressTracker(app, env = env, useStaging = false))
        val now = System.currentTimeMillis()
        // Local s-1 to s-3 are at now; on the server s-1 is newer at 50, s-3 older at 60, and s-4
        // exists only there at 70.
        local.edit().putString("s-1", "10.0,100.0,$now").putString("s-2", "20.0,100.0,$now").putString("s-3", "30.0,100.0,$now").commit()
        remote["s-1"] = point("s-1", 50.0, now + 1_000)
        remote["s-3"] = point("s-3", 60.0, now - 1_000)
        remote["s-4"] = point("s-4", 70.0, now)

        assertNull(call("update_remote_progress"))
        // get_progress with a media reference finds local entries stored under the bare id.
        val times = listOf("s-1", "s-2", "s-3", "s-4").map { (call("get_progress", "vrtmediareference://$it") as Map<*, *>)["time"] }
        // Per id the newer entry wins: 50 from the server for s-1, local 20 and 30 for s-2 and
        // s-3, and s-4 copied from the server.
        assertEquals(listOf(50.0, 20.0, 30.0, 70.0), times)
        // s-3's local entry is newer than the server's, so it goes up too.
        pump { "s-2" in remote && remote["s-3"]?.currentTimeInSeconds == 30.0 }
        assertEquals(mapOf("s-1" to 50.0, "s-2" to 20.0, "s-3" to 30.0, "s-4" to 70.0), remote.mapValues { it.value.currentTimeInSeconds })

        // After logout the sync fails with a STATE error carrying the tracker's message.
        runBlocking { VrtLogin.logout() }
        assertEquals(
            Error("STATE", "Progress Tracker could not save and sync resume points: User is not logged in so no sync will be done"),
            call("update_remote_progress"),
        )
    }

    @Test
    fun callsWithoutARegisteredTrackerAnswerNotAdded() {
        // The error that get_progress and update_remote_progress answer while no ProgressTracker
        // is registered.
        val notAdded = Error("STATE", "Progress Tracker was not added, call addProgressTracking first")
        assertEquals(notAdded, call("get_progress", "vrtmediareference://x-1"))
        assertEquals(notAdded, call("update_remote_progress"))
        // A tracker registered later is found by the same handler.
        TrackerRegistry.register(ProgressTracker(app, env = env, useStaging = false))
        // Null: the tracker is found, but it holds no progress for x-1.
        assertNull(call("get_progress", "vrtmediareference://x-1"))
    }

    private companion object {
        const val AUDIO = "be.zaltator.player/vrt_audio_player"
        const val EVENTS = "be.zaltator.player/vrt_audio_player_events"
        /**
         * Must match the names the channels are registered under in Channels.
         */
        const val TRACKING = "be.zaltator.player/tracking"
    }
}
