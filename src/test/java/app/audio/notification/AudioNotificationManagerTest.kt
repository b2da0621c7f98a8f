/*
 * Tests the audio notification manager under Robolectric in two ways: which action names it offers
 * for a given player state and skip flags, with the indices the compact view shows, and that a
 * large icon arriving late for an earlier track never replaces the current track's icon. The
 * helper `shown` sets actions and skip flags on the shared manager, asks its CustomActionReceiver
 * for names against a proxy Player, then reaches ExoPlayer's non-public compact-view method
 * through reflection on the private notificationManager field. The icon test serves PNGs from a
 * loopback HTTP server, where a latch holds back the slow image until the fast one is cached.
 */
package app.audio.notification

import android.graphics.Bitmap
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import be.zaltator.player.core.PlayerAction
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import be.zaltator.player.audio.RoutedMediaController
import be.zaltator.player.audio.RoutedMediaSession
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The notification's action list, compact-view indices and icon (all actions while playing: PlayerHandlerTest). */
@RunWith(RobolectricTestRunner::class)
class AudioNotificationManagerTest {
    /**
     * One manager per test instance, built on a throwaway session token and a listener that
     * overrides nothing.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AudioNotificationManager(app, MediaSessionCompat(app, "test").sessionToken,
        object : PlayerNotificationManager.NotificationListener {})

    /**
     * Returns the offered action names, cut to their last dotted segment, paired with the
     * compact-view indices into that list.
     */
    private fun shown(actions: List<PlayerAction>, canSkip: Boolean, state: Int, playWhenReady: Boolean): Pair<List<String>, List<Int>> {
        // The proxy answers only getPlaybackState and getPlayWhenReady from the map; every other
        // method name gets null.
        val player = Proxy.newProxyInstance(Player::class.java.classLoader, arrayOf(Player::class.java)) { _, method, _ ->
            mapOf("getPlaybackState" to state, "getPlayWhenReady" to playWhenReady)[method.name]
        } as Player
        manager.setActions(actions)
        // The one flag stands for both skip directions.
        manager.updateSkipState(canSkip, canSkip)
        val names = manager.CustomActionReceiver().getCustomActions(player)
        val notifications = notifications()
        // getActionIndicesForCompactView is not public, so it is looked up on
        // PlayerNotificationManager and invoked on the manager's private instance.
        val compact = PlayerNotificationManager::class.java
            .getDeclaredMethod("getActionIndicesForCompactView", List::class.java, Player::class.java)
            .apply { isAccessible = true }.invoke(notifications, names, player) as IntArray
        // A name ending in ".stop" becomes "stop", which keeps the assertions independent of the
        // name prefix.
        return names.map { it.substringAfterLast('.') } to compact.toList()
    }

    @Test
    fun otherSkipSecondsUseGenericKeysAndStopWithoutPauseJoinsTheCompactView() {
        val actions = listOf(PlayerAction.Stop, PlayerAction.SkipBackward(10), PlayerAction.SkipForward(10))
        // Buffering with playWhenReady counts as playing, and with no Pause action the stop at
        // index 1 is the only compact entry.
        assertEquals(listOf("rewind", "stop", "ffwd") to listOf(1), shown(actions, true, Player.STATE_BUFFERING, true))
    }

    @Test
    fun notPlayingShowsPlayAndSkipsNeedTheFlags() {
        val actions = listOf(PlayerAction.Pause, PlayerAction.Stop, PlayerAction.NextTrack, PlayerAction.PreviousTrack)
        // Ended is not playing even with playWhenReady, so Pause turns into "play", and a false
        // skip flag drops previous and next.
        assertEquals(listOf("play") to listOf(0), shown(actions, false, Player.STATE_ENDED, true))
        // Ready without playWhenReady also shows "play", now between previous and next because the
        // flags are true, and only the middle entry is compact.
        assertEquals(listOf("previous", "play", "next") to listOf(1), shown(actions, true, Player.STATE_READY, false))
    }

    @Test
    @Config(shadows = [RoutedMediaSession::class, RoutedMediaController::class])
    fun anIconThatLoadsAfterTheNextTracksIconIsDropped() {
        // Keeps the slow handler blocked until the fast icon has been cached.
        val slowReleased = CountDownLatch(1)
        // Signals that the slow PNG has been fully written, so the late load can finish before the
        // final checks.
        val slowServed = CountDownLatch(1)
        // Port 0 lets the system pick a free loopback port, read back later from server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                val slow = exchange.requestURI.path == "/slow.png"
                if (slow) slowReleased.await()
                // The two paths serve different sizes so the cached bitmap's width shows which
                // response won: 8 for slow, 16 for fast.
                val size = if (slow) 8 else 16
                val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
                exchange.sendResponseHeaders(200, png.size.toLong())
                exchange.responseBody.use { it.write(png) }
                if (slow) slowServed.countDown()
            }
            // A pool of threads lets the fast request be served while the slow handler sits in
            // await.
            executor = Executors.newCachedThreadPool()
            start()
        }
        val session = MediaSessionCompat(app, "icons")
        val adapter = manager.DescriptionAdapter(MediaControllerCompat(app, session.sessionToken))
        val player = Proxy.newProxyInstance(Player::class.java.classLoader, arrayOf(Player::class.java)) { _, _, _ -> null } as Player
        // BitmapCallback has no public constructor, so it is built reflectively on the manager's
        // PlayerNotificationManager with 1 as its int argument.
        val callback = PlayerNotificationManager.BitmapCallback::class.java
            .getDeclaredConstructor(PlayerNotificationManager::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }.newInstance(notifications(), 1)
        fun show(name: String) = session.setMetadata(MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, "http://127.0.0.1:${server.address.port}/$name").build())
        fun icon(): Bitmap? = adapter.getCurrentLargeIcon(player, callback)
        // Pumps the main looper in 10 ms steps until the condition holds or the time runs out,
        // whichever comes first.
        fun idle(millis: Long, until: () -> Boolean) {
            val end = System.currentTimeMillis() + millis
            while (!until() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        }
        try {
            // The first icon request starts the slow load and its result is ignored.
            show("slow.png")
            icon()
            show("fast.png")
            // Switching metadata to the fast icon and waiting for a non-null bitmap puts the
            // 16-pixel image in the cache.
            idle(5_000) { icon() != null }
            // Only now is the slow response released, and waiting on slowServed ensures its bytes
            // have reached the client.
            slowReleased.countDown()
            slowServed.await()
            // The slow load of the earlier track finishes now; the cache keeps the current track's icon.
            idle(1_000) { icon()?.width == 8 }
            assertEquals(16, icon()?.width)
        } finally {
            // Counting down again here keeps a handler thread from blocking forever when an
            // assertion fails before the release.
            slowReleased.countDown()
            server.stop(0)
        }
    }

    /**
     * Reads the manager's private PlayerNotificationManager so that reflection calls can target
     * it.
     */
    private fun notifications() = AudioNotificationManager::class.java.getDeclaredField("notificationManager")
        .apply { isAccessible = true }.get(manager)
}
