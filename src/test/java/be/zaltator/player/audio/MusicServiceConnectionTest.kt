/*
 * Checks that MusicServiceConnection answers queued actions with false when binding to the player
 * service fails.
 */
package be.zaltator.player.audio

import android.content.ComponentName
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MusicServiceConnectionTest {

    @Test
    fun actionsQueuedWhileConnectingHearFalseWhenTheConnectionFails() {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, PlayerService::class.java)
        // bindService for this component now fails, so the connection attempt cannot succeed.
        shadowOf(app).declareComponentUnbindable(component)
        val connection = MusicServiceConnection(app, component)
        val outcomes = mutableListOf<Boolean>()
        connection.whenConnected { _, connected -> outcomes += connected }
        // Idling the main looper delivers the bind failure to the action queued while connecting.
        shadowOf(Looper.getMainLooper()).idle()
        // The queued action ran exactly once, and it heard false.
        assertEquals(listOf(false), outcomes)
    }
}
