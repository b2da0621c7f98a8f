/*
 * Exercises ProgressTracker in three areas. It migrates keys in its SharedPreferences file, saves
 * progress locally on every time update, and syncs resume points to a ResumePointsServer for the
 * logged-in LoginTestEnv user. Each call to tracker() builds a new instance, and building one is
 * what runs the migration. The remote tests wait on the server's points map with real-time
 * deadlines, because uploads do not finish on the test thread.
 */
package app.player.progress

import android.content.Context
import app.config.LoginTestEnv
import app.player.model.PlayerUpdate
import be.zaltator.mobile.lib.model.Env
import be.zaltator.player.audio.model.AudioConfiguration
import be.zaltator.player.core.MediaUri
import be.zaltator.player.core.ProgressConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import stubs.resumepoints.ResumePointsServer

@RunWith(RobolectricTestRunner::class)
class ProgressTrackerTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Defaults to production with remote sync off, so only local storage is involved.
     */
    private fun tracker(env: Env = Env.Production, remote: Boolean = false) =
        ProgressTracker(app, env = env, useStaging = false, remoteSyncEnabled = remote)

    @Test
    fun keysStoredAsVrtUrisMoveToTheirMediaIdOnce() {
        // The tracker's own preferences file, seeded directly with keys in each form the migration
        // handles.
        val prefs = app.getSharedPreferences("be.zaltator.player.lib.tracking.progress", Context.MODE_PRIVATE)
        prefs.edit()
            .putString("vrtmediareference://item-1", "10.0,100.0,5")
            .putString("vrtmediareference://item-2\$part", "20.0,100.0,6")
            .putString("https://stream.example/a.mp3", "30.0,100.0,7")
            .commit()

        val first = tracker()
        // Keys with the media-reference scheme become bare ids, and plain URLs keep their key.
        assertEquals(setOf("item-1", "item-2", "https://stream.example/a.mp3"), prefs.all.keys)
        assertEquals(Progress(20.0, 100.0, 6), first.getProgress(MediaUri.Vrt("item-2")))

        prefs.edit().putString("vrtmediareference://item-3", "10.0,100.0,8").commit()
        // A second tracker leaves the newly written key as it is, so the migration runs only once.
        tracker()
        assertTrue("vrtmediareference://item-3" in prefs.all.keys)
    }

    @Test
    fun onlyWholeQuarterMinutesOfServerCompatibleIdsAreUploaded() {
        LoginTestEnv.init()
        val user = runBlocking { LoginTestEnv.loggedIn() }.userInfo!!.sub!!
        ResumePointsServer(LoginTestEnv.backend::userOf).use { server ->
            val tracker = tracker(Env.Local("http://127.0.0.1:9/", server.url), remote = true)
            fun play(id: String, vararg times: Double) {
                val configuration = AudioConfiguration(MediaUri.Vrt(id), progressConfig = ProgressConfig(shouldTrackProgress = true))
                val track = tracker.createTracker(app, configuration)
                // Every time update goes through the function returned by createTracker.
                times.forEach { track(PlayerUpdate.TimeUpdate(it, 100.0, configuration)) }
            }
            // Uploads happen at whole quarter minutes: 14.9 is short of 15, 30.7 passes the
            // 30-second mark and is sent, and 31.2 is still in the same quarter and is not sent.
            play("item-1", 14.9, 30.7, 31.2)
            // Even though 45 s is a quarter mark, item_2 is not uploaded because its id fails the
            // server-compatibility check.
            play("item_2", 45.0)
            // The suffix is stripped, so 60.5 is uploaded under item-3.
            play("item-3\$part", 60.5)

            val deadline = System.currentTimeMillis() + 5_000
            while (server.points[user].orEmpty().size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
            // An extra wait gives any unexpected upload time to arrive before the map is checked.
            Thread.sleep(300)
            val uploaded = server.points[user].orEmpty()
            assertEquals(mapOf("item-1" to 30.7, "item-3" to 60.5), uploaded.mapValues { it.value.currentTimeInSeconds })
            assertEquals("Resumepoint voor item-1", server.titles[user]?.get("item-1"))
            // Local saves follow every update.
            assertEquals(31.2, tracker.getProgress(MediaUri.Vrt("item-1"))?.time)
            assertEquals(45.0, tracker.getProgress(MediaUri.Vrt("item_2"))?.time)
        }
    }

    @Test
    fun aFailedCallLeavesLaterUploadsRunning() {
        LoginTestEnv.init()
        val user = runBlocking { LoginTestEnv.loggedIn() }.userInfo!!.sub!!
        // Opens a server and closes it again only to learn a port, so the next calls go to a port
        // where nothing is listening.
        val port = ResumePointsServer(LoginTestEnv.backend::userOf).use { it.url.substringAfterLast(':').trimEnd('/').toInt() }
        val tracker = tracker(Env.Local("http://127.0.0.1:9/", "http://127.0.0.1:$port/"), remote = true)
        // The server on that port is closed, so the delete fails.
        tracker.removeProgress(MediaUri.Vrt("item-1"))
        val deadline = System.currentTimeMillis() + 5_000
        // Waits until the failed delete has been logged under the ProgressTracker tag.
        while (ShadowLog.getLogsForTag("ProgressTracker").isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // A server on the same port now answers, and the next upload must still reach it.
        ResumePointsServer(LoginTestEnv.backend::userOf, port = port).use { server ->
            val configuration = AudioConfiguration(MediaUri.Vrt("item-2"), progressConfig = ProgressConfig(shouldTrackProgress = true))
            tracker.createTracker(app, configuration)(PlayerUpdate.TimeUpdate(15.0, 100.0, configuration))
            while (server.points[user].orEmpty().isEmpty() && System.currentTimeMillis() < deadline + 5_000) Thread.sleep(20)
            assertEquals(15.0, server.points[user]?.get("item-2")?.currentTimeInSeconds)
        }
    }
}
