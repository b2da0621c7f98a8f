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

/** The notification's action list and its compact-view indices. */
@RunWith(RobolectricTestRunner::class)
class AudioNotificationManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AudioNotificationManager(app, MediaSessionCompat(app, "test").sessionToken,
        object : PlayerNotificationManager.NotificationListener {})

    private fun player(state: Int, playWhenReady: Boolean) = Proxy.newProxyInstance(
        Player::class.java.classLoader, arrayOf(Player::class.java)
    ) { _, method, _ ->
        when (method.name) {
            "getPlaybackState" -> state
            "getPlayWhenReady" -> playWhenReady
            else -> null
        }
    } as Player

    /** The names shown and the compact indices, for [actions] and the skip flags. */
    private fun shown(actions: List<PlayerAction>, canSkip: Boolean, player: Player): Pair<List<String>, List<Int>> {
        manager.setActions(actions)
        manager.updateSkipState(canSkip, canSkip)
        val names = manager.CustomActionReceiver().getCustomActions(player)
        val notificationManager = AudioNotificationManager::class.java.getDeclaredField("notificationManager")
            .apply { isAccessible = true }.get(manager)
        val compact = PlayerNotificationManager::class.java
            .getDeclaredMethod("getActionIndicesForCompactView", List::class.java, Player::class.java)
            .apply { isAccessible = true }.invoke(notificationManager, names, player) as IntArray
        return names.map { it.substringAfterLast('.') } to compact.toList()
    }

    @Test
    fun playingWithEveryActionShowsDedicatedSkipsAndCompactPause() {
        val all = listOf(PlayerAction.Pause, PlayerAction.Stop, PlayerAction.NextTrack, PlayerAction.PreviousTrack,
            PlayerAction.SkipBackward(15), PlayerAction.SkipForward(30), PlayerAction.SkipForward(10))
        assertEquals(listOf("rewind15", "previous", "pause", "stop", "next", "ffwd30") to listOf(2),
            shown(all, canSkip = true, player = player(Player.STATE_READY, true)))
    }

    @Test
    fun stopWithoutPauseJoinsTheCompactView() {
        val actions = listOf(PlayerAction.Stop, PlayerAction.SkipBackward(10), PlayerAction.SkipForward(10))
        assertEquals(listOf("rewind", "stop", "ffwd") to listOf(1),
            shown(actions, canSkip = true, player = player(Player.STATE_BUFFERING, true)))
    }

    @Test
    fun notPlayingShowsPlayAndSkipsNeedTheFlags() {
        val actions = listOf(PlayerAction.Pause, PlayerAction.Stop, PlayerAction.NextTrack, PlayerAction.PreviousTrack)
        assertEquals(listOf("play") to listOf(0), shown(actions, canSkip = false, player = player(Player.STATE_ENDED, true)))
        assertEquals(listOf("previous", "play", "next") to listOf(1),
            shown(actions, canSkip = true, player = player(Player.STATE_READY, false)))
    }
}
