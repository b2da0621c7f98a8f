package app.audio.notification

import android.support.v4.media.session.MediaSessionCompat
import be.zaltator.player.core.PlayerAction
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The notification's action list and compact-view indices (all actions while playing: PlayerHandlerTest). */
@RunWith(RobolectricTestRunner::class)
class AudioNotificationManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AudioNotificationManager(app, MediaSessionCompat(app, "test").sessionToken,
        object : PlayerNotificationManager.NotificationListener {})

    private fun shown(actions: List<PlayerAction>, canSkip: Boolean, state: Int, playWhenReady: Boolean): Pair<List<String>, List<Int>> {
        val player = Proxy.newProxyInstance(Player::class.java.classLoader, arrayOf(Player::class.java)) { _, method, _ ->
            mapOf("getPlaybackState" to state, "getPlayWhenReady" to playWhenReady)[method.name]
        } as Player
        manager.setActions(actions)
        manager.updateSkipState(canSkip, canSkip)
        val names = manager.CustomActionReceiver().getCustomActions(player)
        val notifications = AudioNotificationManager::class.java.getDeclaredField("notificationManager")
            .apply { isAccessible = true }.get(manager)
        val compact = PlayerNotificationManager::class.java
            .getDeclaredMethod("getActionIndicesForCompactView", List::class.java, Player::class.java)
            .apply { isAccessible = true }.invoke(notifications, names, player) as IntArray
        return names.map { it.substringAfterLast('.') } to compact.toList()
    }

    @Test
    fun otherSkipSecondsUseGenericKeysAndStopWithoutPauseJoinsTheCompactView() {
        val actions = listOf(PlayerAction.Stop, PlayerAction.SkipBackward(10), PlayerAction.SkipForward(10))
        assertEquals(listOf("rewind", "stop", "ffwd") to listOf(1), shown(actions, true, Player.STATE_BUFFERING, true))
    }

    @Test
    fun notPlayingShowsPlayAndSkipsNeedTheFlags() {
        val actions = listOf(PlayerAction.Pause, PlayerAction.Stop, PlayerAction.NextTrack, PlayerAction.PreviousTrack)
        assertEquals(listOf("play") to listOf(0), shown(actions, false, Player.STATE_ENDED, true))
        assertEquals(listOf("previous", "play", "next") to listOf(1), shown(actions, true, Player.STATE_READY, false))
    }
}
