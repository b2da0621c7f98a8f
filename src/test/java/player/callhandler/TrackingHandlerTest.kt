package player.callhandler

import android.os.Looper
import app.config.LoginTestEnv
import app.config.VrtLogin
import app.player.model.PlayerState
import app.player.model.PlayerUpdate
import app.player.model.TrackerRegistry
import app.player.progress.ProgressTracker
import app.player.progress.registerProgressTracker
import app.resume.model.ResumePoint
import be.zaltator.mobile.lib.model.Env
import be.zaltator.player.audio.model.AudioConfiguration
import be.zaltator.player.core.MediaUri
import be.zaltator.player.core.ProgressConfig
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.resumepoints.ResumePointsServer
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class TrackingHandlerTest {

    private data class Error(val code: String, val message: String?)

    private val app = RuntimeEnvironment.getApplication()
    private val server = ResumePointsServer(LoginTestEnv.backend::userOf)
    private val env = Env.Local("http://127.0.0.1:9/", server.url)
    private val engine = FlutterEngine(app)
    private val tracking = MethodChannel(engine.dartExecutor.peer, "be.zaltator.player/tracking")
    private lateinit var user: String

    @Before
    fun setUp() {
        LoginTestEnv.init()
        user = runBlocking { LoginTestEnv.loggedIn() }.userInfo!!.sub!!
        TrackerRegistry.trackers.removeIf { it is ProgressTracker }
    }

    @After
    fun tearDown() {
        TrackerRegistry.trackers.removeIf { it is ProgressTracker }
        server.close()
    }

    private fun attach() = MethodChannel(engine.dartExecutor, "be.zaltator.player/tracking")
        .setMethodCallHandler(TrackingHandler())

    /** Calls [method] as Dart does and waits for the reply: the value, an [Error] or "notImplemented". */
    private fun call(method: String, arguments: Any? = null): Any? {
        val replies = mutableListOf<Any?>()
        tracking.invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { replies += result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies += Error(errorCode, errorMessage) }
            override fun notImplemented() { replies += "notImplemented" }
        })
        until { replies.isNotEmpty() }
        return replies.single()
    }

    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private fun audio(id: String, track: Boolean = true, resume: Boolean = false) =
        AudioConfiguration(MediaUri.Vrt(id), progressConfig = ProgressConfig(track, resume))

    /** Hands [update] to every registered tracker, as the audio session does. */
    private fun publish(update: PlayerUpdate) =
        TrackerRegistry.trackers.forEach { it.createTracker(app, update.configuration)(update) }

    private fun playTo(configuration: AudioConfiguration, time: Double, duration: Double = 100.0) {
        publish(PlayerUpdate.TimeUpdate(time, duration, configuration))
        Thread.sleep(5)
    }

    private val remote get() = server.points[user].orEmpty().mapValues { it.value.currentTimeInSeconds }

    @Test
    fun progressOfTrackedItemsIsSavedAndListedNewestFirst() {
        registerProgressTracker(app, env, useStaging = false)
        attach()
        playTo(audio("p-1"), 20.0)
        playTo(audio("p-2"), 30.0)
        playTo(audio("p-3"), 99.0)
        playTo(audio("p-4"), 0.0)
        playTo(audio("p-5", track = false), 40.0)

        assertEquals(mapOf("time" to 20.0, "duration" to 100.0, "isComplete" to false), call("get_progress", "vrtmediareference://p-1"))
        assertEquals(true, (call("get_progress", "vrtmediareference://p-3") as Map<*, *>)["isComplete"])
        assertNull(call("get_progress", "vrtmediareference://p-5"))
        assertEquals(listOf("p-2", "p-1"), call("get_in_progress_media_ids", 10))
    }

    @Test
    fun loadingResumesFromTheNewestOfLocalAndRemoteProgress() {
        val seeks = mutableListOf<Double>()
        TrackerRegistry.register(ProgressTracker(app, { seeks += it }, { 1_000L }, env, false))
        playTo(audio("r-1"), 40.0)
        playTo(audio("r-2"), 50.0)
        server.points.getOrPut(user) { ConcurrentHashMap() }.apply {
            put("r-1", ResumePoint("r-1", 70.0, 100.0, 70, 500L))
            put("r-2", ResumePoint("r-2", 80.0, 100.0, 80, 1_500L))
        }
        listOf("r-1", "r-2").forEach { id ->
            val configuration = audio(id, track = false, resume = true)
            publish(PlayerUpdate.StateUpdated(PlayerState.Loaded(100.0, null, true), configuration))
            val count = seeks.size
            until { seeks.size > count }
        }
        assertEquals(listOf(40.0, 80.0), seeks)
    }

    @Test
    fun markAsCompleteAndRemoveReachTheServer() {
        registerProgressTracker(app, env, useStaging = false)
        attach()
        playTo(audio("m-1"), 15.0)
        until { remote["m-1"] == 15.0 }

        assertNull(call("mark_as_complete", "vrtmediareference://m-1"))
        assertEquals(mapOf("time" to 100.0, "duration" to 100.0, "isComplete" to true), call("get_progress", "vrtmediareference://m-1"))
        until { remote["m-1"] == 100.0 }
        assertEquals(100.0, remote["m-1"])

        assertNull(call("remove_progress", "vrtmediareference://m-1"))
        assertNull(call("get_progress", "vrtmediareference://m-1"))
        until { "m-1" !in remote }
        assertEquals(emptyMap<String, Double>(), remote)
    }

    @Test
    fun updateRemoteProgressMergesNewestAndUploadsLocalOnes() {
        val clock = mutableListOf(1_000L)
        TrackerRegistry.register(ProgressTracker(app, {}, { clock.last() }, env, false))
        attach()
        playTo(audio("s-1"), 10.0, 200.0)
        playTo(audio("s-2"), 20.0, 200.0)
        clock += 3_000L
        playTo(audio("s-3"), 31.0, 200.0)
        server.points.getOrPut(user) { ConcurrentHashMap() }.apply {
            put("s-1", ResumePoint("s-1", 100.0, 200.0, 50, 2_000L))
            put("s-3", ResumePoint("s-3", 110.0, 200.0, 55, 2_000L))
            put("s-4", ResumePoint("s-4", 120.0, 200.0, 60, 2_000L))
        }

        assertNull(call("update_remote_progress"))
        assertEquals(100.0, (call("get_progress", "vrtmediareference://s-1") as Map<*, *>)["time"])
        assertEquals(31.0, (call("get_progress", "vrtmediareference://s-3") as Map<*, *>)["time"])
        assertEquals(120.0, (call("get_progress", "vrtmediareference://s-4") as Map<*, *>)["time"])
        until { "s-2" in remote }
        assertEquals(mapOf("s-1" to 100.0, "s-2" to 20.0, "s-3" to 110.0, "s-4" to 120.0), remote)

        runBlocking { VrtLogin.logout() }
        assertEquals(
            Error("STATE", "Progress Tracker could not save and sync resume points: User is not logged in so no sync will be done"),
            call("update_remote_progress"),
        )
    }

    @Test
    fun callsWithoutARegisteredTrackerAnswerNotAdded() {
        attach()
        val notAdded = Error("STATE", "Progress Tracker was not added, call addProgressTracking first")
        assertEquals(notAdded, call("get_progress", "vrtmediareference://x-1"))
        assertEquals(notAdded, call("update_remote_progress"))
    }
}
