/*
 * Runs FcmMessagingService.onMessageReceived under Robolectric and checks the notification it
 * posts, the image it fetches and the arrival it reports. A JDK HttpServer on a free loopback port
 * answers every path with the same image bytes and records each requested path. A
 * PushGatewayServer stands in for the backend and collects the reported push ids. setUp must run
 * before receive: it starts the image server, points the service's backendUrl at the gateway and
 * creates the channels the messages may name. tearDown stops both servers.
 */
package be.zaltator.mobile.android.deredactie.fcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import be.zaltator.mobile.android.deredactie.MainActivity
import be.zaltator.mobile.android.deredactie.R
import be.zaltator.mobile.android.deredactie.fcm.model.InvalidPushException
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import pushgateway.PushGatewayServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** An FCM message becomes the article notification, reported as arrived to the backend. */
@RunWith(RobolectricTestRunner::class)
class FcmMessagingServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Port 0 makes the OS pick a free port, and base reads the chosen port back from the bound
     * address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * The server's handler threads append to this list while the test thread reads it, so it is a
     * copy-on-write list.
     */
    private val requests = CopyOnWriteArrayList<String>()
    private val gateway = PushGatewayServer()
    /**
     * These bytes are the body of every response, whatever path is asked for.
     */
    private val png = Base64.getDecoder()
        .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
    /**
     * This is a getter, so it is built from the bound port on each access.
     */
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @Before
    fun setUp() {
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.path
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        // The gateway's registration URL with "/registrations" replaced by "/bff/". For example, a
        // base ending in "/registrations" becomes one ending in "/bff/". It is set on the class,
        // so it has to be in place before a service is built.
        FcmMessagingService.backendUrl = gateway.registrationUrl.replace("/registrations", "/bff/")
        // Both channels exist, so the first test shows which one the service picks when the
        // message names both.
        notificationManager.createNotificationChannel(NotificationChannel("breaking", "Breaking", NotificationManager.IMPORTANCE_HIGH))
        notificationManager.createNotificationChannel(NotificationChannel("sport", "Sport", NotificationManager.IMPORTANCE_LOW))
    }

    @After
    fun tearDown() {
        server.stop(0)
        gateway.stop()
    }

    private fun receive(data: Map<String, String>, collapseKey: String? = null) {
        // The service is built through Robolectric so that onCreate has run and it has a context
        // before any message arrives.
        val service = Robolectric.buildService(FcmMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("to").setData(data).setCollapseKey(collapseKey).build())
    }

    @Test
    fun messagePostsTextThenRichNotificationAndReportsArrival() {
        val articleUrl = "https://news.example/article/1"
        receive(
            mapOf(
                "message" to "Storm on the coast",
                "data" to """{"label":"Weather","articleUrl":"$articleUrl","imageUrl":"$base/img/orig/a.png","pushId":"42","androidChannel":"sport"}""",
                "groups" to """["breaking","unknown"]""",
            ),
            collapseKey = "storm"
        )

        val shadow = shadowOf(notificationManager)
        assertEquals(1, shadow.size())
        // The notification id is the collapse key's hashCode, so a later post with the same key
        // replaces this one.
        val notification = shadow.getNotification("storm".hashCode())
        // The channel follows the first known group, "breaking", and not androidChannel "sport",
        // although both channels were created.
        assertEquals("breaking", notification.channelId)
        assertEquals("Weather", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.layout.remote_view_article_notification, notification.contentView.layoutId)
        // the rich notification replaced the text one, without alerting again
        assertNotEquals(0, notification.flags and Notification.FLAG_ONLY_ALERT_ONCE)
        // The image was fetched with the "orig" path segment of imageUrl replaced by
        // "native_mobile_rich_push_android".
        assertTrue(requests.any { it.startsWith("/img/native_mobile_rich_push_android/a.png") })
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(articleUrl), intent.data)

        val deadline = System.currentTimeMillis() + 5000
        // The arrival report is sent off the test thread, so the test polls every 20 ms for at
        // most 5 s.
        while (gateway.arrivals.isEmpty() && System.currentTimeMillis() < deadline) TimeUnit.MILLISECONDS.sleep(20)
        // "42" is the pushId taken from the data JSON, and it was reported exactly once.
        assertEquals(listOf("42"), gateway.arrivals)
    }

    @Test
    fun textOnlyMessageUsesDefaultTitleAndChannel() {
        // With no label and no groups, the title falls back to a string resource and the channel
        // to a fixed id.
        receive(mapOf("message" to "Just text", "data" to "{}"))

        val notification = shadowOf(notificationManager).allNotifications.single()
        assertEquals("vrtnws.group.other", notification.channelId)
        assertEquals(app.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE))
        // Only the text notification was posted here, so it does not carry the only-alert-once
        // flag.
        assertEquals(0, notification.flags and Notification.FLAG_ONLY_ALERT_ONCE)
    }

    @Test
    fun messageWithoutMessageOrDataPostsNothingAndIsLogged() {
        // Each of these messages lacks one of the two required keys.
        receive(mapOf("data" to "{}"))
        receive(mapOf("message" to "no data"))

        assertEquals(0, shadowOf(notificationManager).size())
        val logged = ShadowLog.getLogsForTag("PUSH")
        // Each failure is logged under "PUSH" with an InvalidPushException instead of escaping
        // onMessageReceived, so receive returns normally both times.
        assertEquals(2, logged.count { it.msg == "Error showing push" && it.throwable is InvalidPushException })
    }
}
