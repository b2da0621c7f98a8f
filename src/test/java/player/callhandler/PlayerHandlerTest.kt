/*
 * Drives PlayerHandler the way Dart does: calls go through a peer MethodChannel on a real
 * FlutterEngine, and events sent on the JSON event channel are decoded into the shared events
 * list. setUp binds the real PlayerService in this process and registers the audio channels before
 * it sends listen, so no early event is lost. A local MediaServicesServer serves audio tones,
 * images and media-reference lookups. pump advances the main looper until a condition on the
 * events holds. tearDown clears the PlayerServiceManager singleton and the settings environment,
 * which would otherwise carry into the next test.
 */
package player.callhandler

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media.MediaBrowserServiceCompat
import app.flutter.args.settingsEnvironment
import app.media.server.MediaServicesServer
import app.player.service.PlayerServiceManager
import be.zaltator.mobile.lib.model.Env
import be.zaltator.player.audio.*
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.*
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The audio jobs as Dart drives them: calls on the audio channel, events on its stream. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RoutedMediaSession::class, RoutedMediaController::class, RoutedTransportControls::class])
class PlayerHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started as the instance is built; JUnit makes one instance per test, so each test has its
     * own server, stopped in tearDown.
     */
    private val server = MediaServicesServer().start()
    private val engine = FlutterEngine(app)
    private val events = CopyOnWriteArrayList<Map<*, *>>()
    /**
     * Only a controller here; setUp creates the service before asking it for its binder.
     */
    private val service = Robolectric.buildService(PlayerService::class.java)

    /** PlayerPlugin's audio part (the plugin also needs the video and tracking stacks). */
    private class AudioChannels : FlutterPlugin {
        // One PlayerHandler serves both the method channel and the event stream, so listen and
        // cancel act on the same handler that plays.
        override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
            val handler = PlayerHandler(binding.applicationContext)
            MethodChannel(binding.binaryMessenger, AUDIO).setMethodCallHandler(handler)
            EventChannel(binding.binaryMessenger, EVENTS, JSONMethodCodec.INSTANCE).setStreamHandler(handler)
        }

        override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
    }

    @Before
    fun setUp() {
        // Any bindService aimed at PlayerService now receives the binder that the created service
        // returns for the media browser action, so the handler's connection reaches the real
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlayerService::class.java),
            service.create().get().onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        engine.plugins.add(AudioChannels())
        // Takes the Dart side of the event channel: each message is a JSON success envelope whose
        // payload is one event map, appended in arrival order.
        engine.dartExecutor.peer.setMessageHandler(EVENTS) { message, _ ->
            message?.let { events += JSONMethodCodec.INSTANCE.decodeEnvelope(it) as Map<*, *> }
        }
        call("listen", channel = EVENTS)
    }

    @After
    fun tearDown() {
        PlayerServiceManager.reset()
        settingsEnvironment = null
        service.destroy()
        server.stop()
    }

    private fun call(method: String, args: Any? = null, channel: String = AUDIO): Any? {
        // The sentinel separates "no answer during the call" from a success with null; an error
        // stores its code instead, and notImplemented leaves the sentinel.
        var reply: Any? = "no reply"
        // The event channel was registered with the JSON codec, so listen and cancel must be
        // encoded the same way.
        val codec = if (channel == EVENTS) JSONMethodCodec.INSTANCE else StandardMethodCodec.INSTANCE
        MethodChannel(engine.dartExecutor.peer, channel, codec).invokeMethod(method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(code: String, message: String?, details: Any?) { reply = code }
            override fun notImplemented() {}
        })
        // The reply is read as soon as invokeMethod returns, so only an answer given during the
        // call counts.
        return reply
    }

    /** Runs the main looper in 10 ms steps (also ExoPlayer's clock) until [done]. */
    private fun pump(done: () -> Boolean) {
        // A 15 s wall-clock limit; check throws with all events so far, which shows where playback
        // stalled.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out, events: $events" }
            // idleFor moves the looper's clock 10 ms and runs what became due; the real sleep
            // gives work on other threads, such as the local server, time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    private fun of(type: String) = events.filter { it["runtimeType"] == type }
    private fun states() = of("stateUpdate").map { it["state"] }
    private fun lastState() = states().lastOrNull()
    private fun title() = (call("retrieve_meta_data") as Map<*, *>)["title"]
    /**
     * Only events after index count, so a time update from before a command cannot satisfy a wait
     * for its effect; callers take index from events.size just before the command.
     */
    private fun timeAfter(index: Int, check: (Double) -> Boolean) =
        events.drop(index).any { it["runtimeType"] == "timeUpdate" && check((it["currentTime"] as Number).toDouble()) }

    /**
     * audioUrl(seconds) names a tone of that length, fetched as /audio/tone-<seconds>.wav, as the
     * media-reference test's request list shows.
     */
    private fun track(seconds: Int, title: String, actions: List<Map<String, Any>> = emptyList()) = mapOf(
        "mediaUri" to server.audioUrl(seconds), "environment" to "production", "shouldLog" to false, "webExclusive" to false,
        "paid" to false, "metaData" to mapOf("title" to title, "imageUrl" to server.imageUrl()), "allowedPlayerActions" to actions
    )

    private fun load(track: Map<String, Any?>) {
        call("load", mapOf("configuration" to track, "autoPlay" to true))
        // Returns only once the last reported state is playing, so every caller starts from live
        // playback.
        pump { lastState() == "playing" }
    }

    @Test
    fun loadPlaysStreamAndReportsState() {
        load(track(30, "News"))
        pump { timeAfter(0) { it > 0.5 } }
        // Only these three states are kept, so others in between don't matter, but their order
        // must be as listed.
        assertEquals(listOf("loading", "loaded", "playing"), states().filter { it in listOf("loading", "loaded", "playing") })
        assertEquals("News", (of("metaDataUpdate").last()["metaData"] as Map<*, *>)["title"])
        assertEquals(30, of("timeUpdate").last()["duration"])
        assertEquals("playing" to "News", call("retrieve_current_state") to title())
    }

    @Test
    fun mediaReferencePlaysFirstTargetOrSendsErrorCode() {
        // The app's settings point Dart's environments at the media services on this machine.
        settingsEnvironment = Env.Local(server.baseUrl, server.baseUrl)
        // The hls target has a blank url; the expected request for the 20 s tone shows that
        // playback falls through to the mp3 target.
        server.put("ok", MediaServicesServer.Item(title = "Radio 1", targetUrls = listOf("hls" to " ", "mp3" to server.audioUrl(20))))
        server.put("geo", MediaServicesServer.Item(errorCode = "CONTENT_AVAILABLE_ONLY_IN_BE"))
        // A 1 s track without metaData whose uri is a media reference, so the title can only come
        // from the media services item.
        fun reference(id: String) = track(1, "") - "metaData" + ("mediaUri" to "vrtmediareference://$id")
        load(reference("ok"))
        // distinct drops repeated fetches, so the first three distinct paths show the order:
        // token, item lookup, then the audio.
        assertEquals(listOf("/tokens", "/videos/ok", "/audio/tone-20.wav"), server.requests.distinct().take(3))
        assertEquals("Radio 1", title())

        // Not through load, since this reference never reaches playing; the wait is for the error
        // event instead.
        call("load", mapOf("configuration" to reference("geo"), "autoPlay" to true))
        pump { of("mediaError").isNotEmpty() }
        assertEquals("CONTENT_AVAILABLE_ONLY_IN_BE", of("mediaError").single()["code"])
    }

    @Test
    fun pausePlayAndSeekMoveThePlayer() {
        load(track(60, "News"))
        // Each command is answered, so Dart's awaiting call completes.
        assertNull(call("pause"))
        pump { lastState() == "paused" }
        // Sent while paused; the following play starts at 20 s.
        assertNull(call("seek_to", mapOf("seconds" to 20)))
        assertNull(call("play"))
        var mark = events.size
        pump { lastState() == "playing" && timeAfter(mark) { it >= 20.0 } }
        // The 1 s band allows for time played before the first report after the seek.
        assertTrue(timeAfter(mark) { it in 20.0..21.0 })

        // -7.9 s seeks 7.9 s back; it stops at 0 and at the duration.
        mark = events.size
        call("seek_by", mapOf("seconds" to -7.9))
        pump { timeAfter(mark) { it < 19.0 } }
        // From about 20–21 s, 7.9 s back gives about 12.1–13.1 s; the band up to 13.5 leaves room
        // for play before the report.
        assertTrue(timeAfter(mark) { it in 12.0..13.5 })
        mark = events.size
        // -100 s from about 12 s stops at 0, and +1000 s on a 60 s track stops at its end, which
        // reports ended.
        call("seek_by", mapOf("seconds" to -100))
        pump { timeAfter(mark) { it < 1.0 } }
        call("seek_by", mapOf("seconds" to 1000))
        pump { lastState() == "ended" }
    }

    @Test
    fun playlistSkipsAndAutoPlaysTheNeighbour() {
        val tracks = listOf(track(30, "One"), track(2, "Two"), track(31, "Three"))
        // autoPlayNextTrack lets the end of a track start the next one; loading the second entry
        // makes index 1 current.
        call("set_playlist", mapOf("tracks" to tracks, "autoPlayNextTrack" to true))
        load(tracks[1])
        // Removing runtimeType leaves just the four playlist fields, so the whole map can be
        // compared; in the middle both buttons are enabled.
        assertEquals(mapOf("tracksCount" to 3, "currentIndex" to 1, "isNextButtonEnabled" to true, "isPreviousButtonEnabled" to true),
            of("playlistUpdate").last() - "runtimeType")

        call("next_track")
        pump { of("playlistUpdate").last()["currentIndex"] == 2 && lastState() == "playing" }
        // At the last index the next button is disabled.
        assertEquals(false, of("playlistUpdate").last()["isNextButtonEnabled"])
        assertEquals("Three", title())

        call("previous_track")
        pump { of("playlistUpdate").last()["currentIndex"] == 1 && lastState() == "playing" }
        // "Two" lasts 2 s; at its end "Three" starts.
        val mark = states().size
        // Needs ended after mark and then playing as the latest state: "Two" finished and the next
        // track started on its own.
        pump { states().drop(mark).let { "ended" in it && it.last() == "playing" } }
        assertEquals(2, of("playlistUpdate").last()["currentIndex"])
        assertEquals("Three", title())
    }

    @Test
    fun notificationOffersAllowedActionsWithArtworkAndActsOnThem() {
        // Each action is a map named by runtimeType; the skip actions also carry their step in
        // seconds.
        val actions = listOf("pause", "stop", "nextTrack", "previousTrack").map { mapOf("runtimeType" to it) } +
            mapOf("runtimeType" to "skipBackward", "seconds" to 15) + mapOf("runtimeType" to "skipForward", "seconds" to 30)
        // Durations 30, 31 and 32 s make each url distinct, and every track allows all six
        // actions.
        val tracks = listOf("One", "Two", "Three").mapIndexed { i, title -> track(30 + i, title, actions) }
        call("set_playlist", mapOf("tracks" to tracks, "autoPlayNextTrack" to false))
        load(tracks[1])
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun notification(): Notification = notifications.getNotification(917)
        // Sends the action's PendingIntent, as tapping the button would.
        fun tap(title: String) = notification().actions.first { it.title == title }.actionIntent.send()
        // The large icon appears only once the artwork from imageUrl has been fetched;
        // getNotification gives null until the notification is posted, hence the safe call.
        pump { notifications.getNotification(917)?.getLargeIcon() != null }

        // The buttons come in this order, not in the order the actions were given; the skip
        // actions show as Rewind and Fast forward.
        assertEquals(listOf("Rewind", "Previous", "Pause", "Stop", "Next", "Fast forward"), notification().actions.map { it.title })
        // Index 2 in that list is Pause, the only button of the compact view.
        assertEquals(listOf(2), notification().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS)!!.toList())
        assertEquals("Two", notification().extras.getString(Notification.EXTRA_TITLE))
        assertTrue(server.requests.contains("/images/poster.png"))

        tap("Next")
        pump { title() == "Three" && lastState() == "playing" }
        tap("Previous")
        pump { title() == "Two" && lastState() == "playing" }
        tap("Stop")
        // Stop leaves the state none.
        pump { lastState() == "none" }
    }

    @Test
    fun clearPlaylistCloseAndCancelEndAsTheCodeSays() {
        val tracks = listOf(track(30, "One"), track(31, "Two"))
        call("set_playlist", mapOf("tracks" to tracks, "autoPlayNextTrack" to true))
        load(tracks[0])
        // clear_playlist drops the playlist while playback goes on.
        call("clear_playlist")
        // The playlist update reports zero tracks.
        assertEquals(0, of("playlistUpdate").last()["tracksCount"])
        assertEquals("playing", call("retrieve_current_state"))

        // close resets the manager: no listener, no more events, the service binding released.
        call("close")
        assertNull(PlayerServiceManager.listener)
        val count = events.size
        // Two seconds of looper time pass without a single new event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(count, events.size)
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())

        // listen and cancel on the stream set and clear PlayerServiceManager.listener even after
        // close.
        call("listen", channel = EVENTS)
        assertNotNull(PlayerServiceManager.listener)
        call("cancel", channel = EVENTS)
        assertNull(PlayerServiceManager.listener)
    }

    private companion object {
        /**
         * Must match the names the channels are registered under in AudioChannels.
         */
        const val AUDIO = "be.zaltator.player/vrt_audio_player"
        const val EVENTS = "be.zaltator.player/vrt_audio_player_events"
    }
}
