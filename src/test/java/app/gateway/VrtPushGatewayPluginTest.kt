/*
 * Drives the push gateway plugin through its method channel on a real FlutterEngine under
 * Robolectric. Calls that queue registration work are checked by pumping the main looper until
 * WorkManager reports the unique work finished, after which the local PushGatewayServer holds the
 * last payload sent for each device. setUp must install a WorkManager delegate and point Fetcher
 * at the local gateway before any registration call. Other tests touch the notification channels
 * and the system settings screen through the shadowed NotificationManager.
 */
package app.gateway

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.lib.gateway.fetch.Fetcher
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.storeFcmToken
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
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
import pushgateway.PushGatewayServer

/** Dart's "vrt_push_gateway" channel: device id, groups, registration with the gateway, channels. */
@RunWith(RobolectricTestRunner::class)
class VrtPushGatewayPluginTest {

    private val app = RuntimeEnvironment.getApplication()
    private val engine = FlutterEngine(app).also { it.plugins.add(VrtPushGatewayPlugin()) }
    /**
     * A channel of the same name on the engine's messenger lets the test invoke the handler the
     * plugin registered.
     */
    private val channel = MethodChannel(engine.dartExecutor.peer, "vrt_push_gateway")
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val gateway = PushGatewayServer()

    /**
     * Wraps the error message so an error reply can be compared by equality.
     */
    private data class Failure(val message: String?)

    /**
     * The "no reply" marker remains only if the handler has not answered by the time invokeMethod
     * returns.
     */
    private fun call(method: String, args: Any? = null): Any? {
        var reply: Any? = "no reply"
        channel.invokeMethod(method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Failure(errorMessage) }
            override fun notImplemented() { reply = "notImplemented" }
        })
        return reply
    }

    /** Runs the main looper (WorkManager starts workers there) until the registration work has finished. */
    private fun awaitRegistration(): WorkInfo.State {
        // Allows at most 10 seconds for the registration work to finish before failing.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val state = WorkManager.getInstance(app).getWorkInfosForUniqueWork("vrt_push_gateway_registration").get()
                .singleOrNull()?.state
            if (state != null && state.isFinished) return state
            Thread.sleep(20)
        }
        throw AssertionError("registration did not finish")
    }

    @Before
    fun setUp() {
        // Robolectric leaves ApplicationInfo.processName null once the manifest has application meta-data (the cast
        // options provider), so WorkManager would take this for a secondary process and never run the work
        val config = Configuration.Builder().setDefaultProcessName(app.packageName).build()
        // The delegate replaces the default WorkManager for this test with one that runs work in
        // this process.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
        // Points registration at the local gateway so its payloads can be inspected.
        Fetcher.registrationUrl = gateway.registrationUrl
    }

    @After
    fun tearDown() = gateway.stop()

    @Test
    fun deviceIdIsGeneratedOnceAndCanBeReplaced() {
        val generated = call("deviceId") as String
        // A generated id is 32 lowercase hex characters, and later calls return the same id.
        assertTrue(generated.matches(Regex("[0-9a-f]{32}")))
        assertEquals(generated, call("deviceId"))

        assertEquals(true, call("setDeviceId", mapOf("deviceId" to "device-1")))
        assertEquals("device-1", call("deviceId"))
        // A missing deviceId is answered with an error, not with success.
        assertEquals(Failure("setDeviceId requires a non-null String `deviceId`"), call("setDeviceId", emptyMap<String, Any>()))
    }

    @Test
    fun registerAndUnregisterSendTheStoredStateToTheGateway() {
        // a device that already holds an FCM token (Firebase keeps it in its own store)
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(app)
        storeFcmToken(app, FirebaseApp.getInstance().options.gcmSenderId!!, "fcm-token-1")
        assertNull(call("groups"))
        // The repeated "breaking" collapses, leaving two stored groups.
        call("storeGroups", mapOf("groups" to listOf("breaking", "sport", "breaking")))
        assertEquals(setOf("breaking", "sport"), (call("groups") as List<*>).toSet())
        // Push counts as enabled only after a successful registration.
        assertEquals(false, call("isPushEnabled"))
        val deviceId = call("deviceId") as String

        assertEquals(true, call("register"))
        assertEquals(WorkInfo.State.SUCCEEDED, awaitRegistration())
        assertEquals(true, call("isPushEnabled"))
        // The gateway keeps the latest payload per device id, and the payload carries the stored
        // FCM token.
        val registered = gateway.latest(deviceId)!!
        assertEquals("fcm-token-1", registered.getAsJsonObject("token").get("fcm").asString)
        // The adobe token is 38 digits.
        assertTrue(registered.getAsJsonObject("token").get("adobe").asString.matches(Regex("\\d{38}")))
        assertEquals(setOf("breaking", "sport"), registered.getAsJsonArray("channels").map { it.asString }.toSet())
        assertTrue((call("registrationInfo") as String).contains("success: true"))

        assertEquals(true, call("unregister"))
        assertEquals(WorkInfo.State.SUCCEEDED, awaitRegistration())
        assertEquals(false, call("isPushEnabled"))
        // Unregistering sends the same device with an empty channel list.
        assertEquals(0, gateway.latest(deviceId)!!.getAsJsonArray("channels").size())
    }

    @Test
    fun registrationWithoutStoredGroupsFailsWithoutRetry() {
        call("register")

        // Registering without stored groups ends the work as FAILED, not retried, and
        // registrationInfo records why.
        assertEquals(WorkInfo.State.FAILED, awaitRegistration())
        assertTrue((call("registrationInfo") as String).contains("Not executed because groups: null"))
    }

    @Test
    fun androidChannelsAreReportedAndRemovedWithTheirEmptiedGroups() {
        notificationManager.createNotificationChannelGroup(NotificationChannelGroup("news", "News"))
        notificationManager.createNotificationChannels(listOf(
            NotificationChannel("enabled", "Enabled", NotificationManager.IMPORTANCE_DEFAULT).apply { group = "news" },
            NotificationChannel("blocked", "Blocked", NotificationManager.IMPORTANCE_NONE).apply { group = "news" },
            NotificationChannel("ungrouped", "Ungrouped", NotificationManager.IMPORTANCE_DEFAULT),
        ))
        assertEquals(true, call("isAndroidNotificationChannelEnabled", mapOf("id" to "enabled")))
        assertEquals(false, call("isAndroidNotificationChannelEnabled", mapOf("id" to "blocked")))
        // A channel that does not exist reports false, and an ungrouped enabled channel reports
        // true.
        assertEquals(false, call("isAndroidNotificationChannelEnabled", mapOf("id" to "missing")))
        assertEquals(true, call("isAndroidNotificationChannelEnabled", mapOf("id" to "ungrouped")))

        assertEquals(true, call("removeAndroidNotificationChannels", mapOf("channelIds" to listOf("enabled"))))
        assertNull(notificationManager.getNotificationChannel("enabled"))
        // The group survives while the blocked channel still belongs to it.
        assertEquals("news", notificationManager.getNotificationChannelGroup("news")?.id)
        call("removeAndroidNotificationChannels", mapOf("channelIds" to listOf("blocked")))
        // Removing the group's last channel removes the group as well.
        assertNull(notificationManager.getNotificationChannelGroup("news"))
    }

    @Test
    fun systemNotificationStateAndSettingsScreen() {
        assertEquals(true, call("areNotificationsEnabledOnSystem"))
        shadowOf(notificationManager).setNotificationsEnabled(false)
        assertEquals(false, call("areNotificationsEnabledOnSystem"))

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Opening settings needs an attached activity, whose next started intent is then
        // inspected.
        engine.activityControlSurface.attachToActivity(activity, activity.lifecycle)
        assertEquals(true, call("openNotificationSettings"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
        // The settings intent names this app's package.
        assertEquals(app.packageName, started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
}
