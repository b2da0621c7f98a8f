/*
 * Runs the whole app end to end in one Robolectric test: it starts local stub servers, binds a
 * real PlayerService, builds MainActivity, then plays the Dart side through Dart, which sends
 * method calls over the engine's messenger and keeps the audio player's latest event state.
 * Nothing is asserted; each step prints its reply. Progress comes only from pump, and a step that
 * times out yields null instead of failing.
 */
package be.zaltator.mobile.android.deredactie

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media.MediaBrowserServiceCompat
import app.media.server.MediaServicesServer
import backend.login.LoginBackend
import be.zaltator.player.audio.PlayerService
import be.zaltator.player.audio.RoutedMediaController
import be.zaltator.player.audio.RoutedMediaSession
import be.zaltator.player.audio.RoutedTransportControls
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.storeFcmToken
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodCodec
import io.flutter.plugin.common.StandardMethodCodec
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pushgateway.PushGatewayServer
import stubs.catalog.CatalogServer
import stubs.resumepoints.ResumePointsServer

/**
 * Starts the app under Robolectric as Android does (NewsApplication, then MainActivity with its
 * engine and plugins), with the replacements from stubs/ on the ports of res/values/settings.xml,
 * and plays the Dart side: it sends the calls a Dart app sends and prints each reply and event.
 * Android's service binding and media session service are Robolectric's and the tests' shadows.
 * Run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = NewsApplication::class, shadows = [RoutedMediaSession::class, RoutedMediaController::class, RoutedTransportControls::class])
class StartApp {

    /**
     * Client configuration the login stub serves for the app's login client id: no social
     * providers or footer logos, a minimum password length of 8 and loose patterns.
     */
    private val config = """{"gigya_api_key":"3_local-key","social_providers":[],"gigya_errors":{},
        "password_rules":{"min_length":8,"regex":"/.+/"},"password_strength_rules":{},"email_rules":{"regex":"/.+@.+/"},"footer_logos":[]}"""

    /** The Dart side of the engine's channels. */
    private class Dart(private val messenger: BinaryMessenger) {
        /** The player's latest state and title, as its event stream told them. */
        var state: Any? = null
        var title: Any? = null

        /**
         * Sends one call as Dart would and waits for its reply; codec must be the one the
         * receiving handler decodes with, which is why listen passes JSONMethodCodec.
         */
        fun call(channel: String, method: String, args: Any? = null, codec: MethodCodec = StandardMethodCodec.INSTANCE): Any? {
            // Set by any of the three outcomes, so pump also stops on an error or notImplemented.
            var answered = false
            var reply: Any? = null
            MethodChannel(messenger, channel, codec).invokeMethod(method, args, object : MethodChannel.Result {
                override fun success(result: Any?) = answer("$result").also { reply = result }
                override fun error(code: String, message: String?, details: Any?) = answer("error $code $message")
                override fun notImplemented() = answer("not implemented")
                fun answer(text: String) { answered = true; println("$channel $method -> $text") }
            })
            // Replies that wait on the network or the service arrive on later turns of the main looper.
            pump(1_500) { answered }
            // Null on an error, notImplemented or no answer within 1.5 s of wall time; the
            // deviceId call in run would then fail its String cast and end the run through
            // finally.
            return reply
        }

        fun listen(channel: String) {
            // The handler is set before listen is sent, so events emitted while listen is handled
            // are not missed. state and title keep the last value any event carried; an event
            // without them leaves them as they were.
            messenger.setMessageHandler(channel) { message, _ ->
                val event = message?.let { JSONMethodCodec.INSTANCE.decodeEnvelope(it) } as? Map<*, *>
                if (event?.get("runtimeType") != "timeUpdate") println("$channel event: $event")
                event?.get("state")?.let { state = it }
                (event?.get("metaData") as? Map<*, *>)?.let { title = it["title"] }
            }
            call(channel, "listen", null, JSONMethodCodec.INSTANCE)
        }
    }

    @Test
    fun run() {
        // The stubs start before the activity, so requests made during start-up reach a server;
        // the login stub is keyed by the same client id that NewsApplication passes to VrtLogin.
        val login = LoginBackend(mapOf(getString(R.string.settings_login_client) to config), port = 8711).start()
        val media = MediaServicesServer(port = 8712).start()
        val resumePoints = ResumePointsServer(login::userOf, port = 8713)
        val catalog = CatalogServer(mapOf("radio" to """[{"id":"news","title":"News","mediaUri":"${media.audioUrl(5)}"}]"""), port = 8714)
        val gateway = PushGatewayServer(port = 8715)
        val app = RuntimeEnvironment.getApplication()
        // The real service is registered on the shadow application before the activity is built,
        // so a bindService for PlayerService gets this instance's binder instead of starting a new
        // service.
        val service = Robolectric.buildService(PlayerService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlayerService::class.java),
            service.get().onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val dart = Dart(activity.flutterEngine!!.dartExecutor.peer)

            dart.call("vrt_cim", "init", mapOf("identifier" to "news-app", "appName" to "news", "appVersion" to "1.0",
                "loggingEnabled" to false, "commonExtraParams" to mapOf("lan" to "nl"), "productionCimServerUrl" to "http://127.0.0.1:8716"))
            dart.call("vrt_cim", "trackPage", mapOf("page" to "home"))
            dart.call("vrt_push_gateway", "storeGroups", mapOf("groups" to listOf("vrtnws.group.other")))
            // A device that already holds an FCM token, as Google's token service can't be reached here.
            storeFcmToken(app, FirebaseApp.getInstance().options.gcmSenderId!!, "device-token-1")
            val deviceId = dart.call("vrt_push_gateway", "deviceId") as String
            dart.call("vrt_push_gateway", "register")
            // Registration reaches the gateway stub asynchronously, so the run waits up to 10 s of
            // wall time for an entry under this device id; the next line prints null if none came.
            pump(10_000) { gateway.latest(deviceId) != null }
            println("push gateway received: ${gateway.latest(deviceId)}")

            dart.call("be.zaltator.login/vrt_login", "get_user_and_tokens", mapOf("refreshTokensIfExpired" to true))
            dart.call("be.zaltator.login/vrt_login", "get_profile_page_url")
            // Sent without pump, so the run goes on at once to the login screen the flow started;
            // the reply, if any, prints whenever it comes.
            MethodChannel(activity.flutterEngine!!.dartExecutor.peer, "be.zaltator.login/vrt_login").invokeMethod("show_login_flow", null, object : MethodChannel.Result {
                override fun success(result: Any?) = println("be.zaltator.login/vrt_login show_login_flow -> $result")
                override fun error(code: String, message: String?, details: Any?) = println("show_login_flow error $code")
                override fun notImplemented() = println("show_login_flow not implemented")
            })
            // The intent the flow started for a result; receiveResult hands RESULT_CANCELED with
            // no data back to the activity, as a user who backs out would.
            val loginScreen = shadowOf(activity).nextStartedActivityForResult
            println("login screen: ${loginScreen.intent.component?.shortClassName}; the user cancels")
            shadowOf(activity).receiveResult(loginScreen.intent, Activity.RESULT_CANCELED, null)

            val audio = "be.zaltator.player/vrt_audio_player"
            dart.listen("be.zaltator.player/vrt_audio_player_events")
            fun track(seconds: Int, title: String) = mapOf("mediaUri" to media.audioUrl(seconds), "environment" to "production",
                "shouldLog" to false, "webExclusive" to false, "paid" to false, "metaData" to mapOf("title" to title),
                "allowedPlayerActions" to emptyList<Any>(), "progressConfig" to mapOf("shouldTrackProgress" to true, "shouldResumeFromProgress" to false))
            media.put("news-1", MediaServicesServer.Item(title = "Morning news", targetUrls = listOf("mp3" to media.audioUrl(20))))
            // Adding a pair replaces the map's key, so the first track keeps the 20-second track's
            // fields but points at media reference news-1, which the media stub lists with a
            // 20-second mp3; the second is a plain 12-second URL.
            val tracks = listOf(track(20, "Morning news") + ("mediaUri" to "vrtmediareference://news-1"), track(12, "Weather"))
            dart.call(audio, "set_playlist", mapOf("tracks" to tracks, "autoPlayNextTrack" to true))
            // Each command is answered at once; the player's events tell when it took effect.
            dart.call(audio, "load", mapOf("configuration" to tracks[0], "autoPlay" to true))
            pump(10_000) { dart.state == "playing" }
            dart.call(audio, "pause")
            pump(10_000) { dart.state == "paused" }
            dart.call(audio, "retrieve_current_state")
            dart.call(audio, "play")
            pump(10_000) { dart.state == "playing" }
            dart.call(audio, "next_track")
            // Both checks are needed: state alone may still be the first track's playing, so the
            // title from the event metadata confirms the switch.
            pump(10_000) { dart.title == "Weather" && dart.state == "playing" }
            dart.call(audio, "retrieve_meta_data")
            dart.call("be.zaltator.player/tracking", "get_in_progress_media_ids", 10)

            dart.call("be.zaltator.player/vrt_video_player", "play", mapOf("mediaUri" to media.audioUrl(20), "environment" to "production",
                "shouldLog" to false, "autoPlay" to true, "webExclusive" to false, "paid" to false, "chromeless" to false,
                "showUiOnlyInFullscreen" to false, "startInPip" to false, "skin" to "vrt.css", "language" to "nl"))
            println("video screen: ${shadowOf(activity).nextStartedActivity.component?.shortClassName}")
            dart.call(audio, "close")
        } finally {
            service.destroy(); gateway.stop(); catalog.close(); resumePoints.close(); media.stop(); login.stop()
        }
    }

    private fun getString(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    companion object {
        /** Runs the main looper (and with it the players' clocks) until [done] or [millis] pass. */
        fun pump(millis: Long, done: () -> Boolean) {
            // Wall time bounds the loop while each turn moves the looper's clock by 10 ms: with
            // the 2 ms sleep, a 1500 ms limit allows at most 750 turns, up to 7.5 s of looper
            // time. done is checked first, so a condition already met returns without idling.
            val end = System.currentTimeMillis() + millis
            while (!done() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(2)
            }
        }
    }
}
