/*
 * Starts the app as Android does, with NewsApplication as the Robolectric application, and checks
 * what it sets up. That covers the trackers registered at start, the Flutter method channels that
 * MainActivity answers, and how OnboardingActivity routes launcher and link intents to
 * MainActivity or to other apps. Method-channel calls go through the activity's Flutter engine and
 * are answered on the main looper, so call idles the looper until a reply arrives.
 */
package be.zaltator.mobile.android.deredactie

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import java.time.Duration
import app.analytics.adobe.AdobeMediaTracking
import app.config.LoginTestEnv
import app.flutter.args.settingsEnvironment
import app.player.progress.ProgressTracker
import gemius.player.GemiusTracker
import app.player.model.TrackerRegistry
import be.zaltator.mobile.nieuws.ui.onboarding.OnboardingActivity
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodCodec
import io.flutter.plugin.common.StandardMethodCodec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as Android starts it: NewsApplication, the launcher's route to MainActivity, and its plugins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = NewsApplication::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // TrackerRegistry and settingsEnvironment are global, so they are reset after each test to
        // keep the tests independent.
        TrackerRegistry.trackers.clear()
        settingsEnvironment = null
    }

    /**
     * Sends one call and returns the answer as text: "success:" with the result, "error:" with the
     * code, or "notImplemented". "no answer" means ten seconds passed without a reply.
     */
    private fun MainActivity.call(channel: String, method: String, args: Any? = null, codec: MethodCodec = StandardMethodCodec.INSTANCE): String {
        var answer = "no answer"
        MethodChannel(flutterEngine!!.dartExecutor.peer, channel, codec).invokeMethod(method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "success:$result" }
            override fun error(code: String, message: String?, details: Any?) { answer = "error:$code" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        val end = System.currentTimeMillis() + 10_000
        while (answer == "no answer" && System.currentTimeMillis() < end) {
            // Idling in 10 ms steps also moves the looper's clock forward, so delayed replies are
            // delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        return answer
    }

    @Test
    fun mainActivityHostsTheFourPlugins() {
        // These trackers must already be in the registry once NewsApplication has started, before
        // any activity runs.
        val registered = listOf(ProgressTracker::class, GemiusTracker::class, AdobeMediaTracking::class)
        assertTrue(registered.all { type -> TrackerRegistry.trackers.any(type::isInstance) })
        LoginTestEnv.init()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // With no stored login, the login channel still answers with success, but the result it
        // carries is errored and logs the user out.
        assertEquals("success:{runtimeType=errored, errorMessage=General failure, causedLogout=true}",
            activity.call("be.zaltator.login/vrt_login", "get_user_and_tokens", mapOf("refreshTokensIfExpired" to false)))
        assertEquals("success:null", activity.call("be.zaltator.player/vrt_audio_player", "retrieve_current_state"))
        assertEquals("success:false", activity.call("be.zaltator.player/vrt_video_player", "is_youtube_api_service_available"))
        assertEquals("success:[]", activity.call("be.zaltator.player/tracking", "get_in_progress_media_ids", 10))
        // The device id varies, so only the success prefix is checked.
        assertTrue(activity.call("vrt_push_gateway", "deviceId").startsWith("success:"))
        // trackpage on vrt_cim is answered with notImplemented rather than with an error.
        assertEquals("notImplemented", activity.call("vrt_cim", "trackpage"))
    }

    @Test
    fun launcherAndNotificationOpenMainActivityWithTheArticle() {
        // The launcher intent goes to OnboardingActivity, which must start MainActivity and finish
        // itself.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, OnboardingActivity::class.java)
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, launcher).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(onboarding).nextStartedActivity.component?.className)
        assertTrue(onboarding.isFinishing)

        val article = "https://news.example/article/1"
        val main = Robolectric.buildActivity(MainActivity::class.java, MainActivity.createIntent(app, article)).setup().get()
        // The article link that createIntent builds arrives as the intent's data URI.
        assertEquals(Uri.parse(article), main.intent.data)
    }

    @Test
    fun onboardingRoutesLinksAndNdlLinks() {
        // Builds OnboardingActivity for a VIEW intent on the link and returns the intent it
        // starts.
        fun open(link: String) = shadowOf(
            Robolectric.buildActivity(OnboardingActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        ).nextStartedActivity

        val plain = open("https://news.example/a")
        assertEquals(MainActivity::class.java.name, plain.component?.className)
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://news.example/a"), plain.action to plain.data)
        // The forwarded intent keeps the action and the URI, and its only flag is
        // FLAG_ACTIVITY_CLEAR_TOP.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, plain.flags)
        // With ndl=true but no app registered for the ndl links, the link still opens in
        // MainActivity.
        assertEquals(MainActivity::class.java.name, open("https://news.example/a?ndl=true").component?.className)

        val ndlLinks = Intent(Intent.ACTION_VIEW, Uri.parse("https://ndl.broadcaster.example"))
        fun handler(name: String) = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.$name"; this.name = "$name.Main" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(ndlLinks, handler("first"))
        // With exactly one app resolving the ndl-links intent, the link goes straight to that app.
        assertEquals("first.Main", open("https://news.example/a?ndl=true").component?.className)

        shadowOf(app.packageManager).addResolveInfoForIntent(ndlLinks, handler("second"))
        // With two handlers a chooser is started, and the value TRUE is matched regardless of
        // case.
        val chooser = open("https://news.example/a?ndl=TRUE")
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser's main intent and its initial intents together list every handler, in the
        // order the handlers were registered.
        val listed = listOf(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!) +
            chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { it as Intent }
        assertEquals(listOf("first.Main", "second.Main"), listed.map { it.component?.className })
    }
}
