/*
 * Checks that NetworkRecovery prepares a failed player again when a network becomes available only
 * if the failure came from an unknown host. The helper builds a SimpleExoPlayer whose data source
 * throws on open and counts every entry into buffering as one prepare. It runs the main looper
 * until the player reports an error, then fires onAvailable on every network callback registered
 * with the shadow ConnectivityManager.
 */
package app.audio.notification

import android.net.ConnectivityManager
import android.os.Looper
import app.player.model.PlayerState
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSpec
import java.io.IOException
import java.net.UnknownHostException
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class NetworkRecoveryTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Plays from a source failing with [error], then a network comes back; gives the number of prepares. */
    private fun preparesAfterNetworkReturns(error: IOException): Int {
        // A network data source whose open always throws the given error, so each prepare ends in
        // a player error.
        val failing = object : BaseDataSource(true) {
            override fun open(dataSpec: DataSpec): Long = throw error
            override fun read(buffer: ByteArray, offset: Int, length: Int) = 0
            override fun getUri() = null
            override fun close() {}
        }
        val player = SimpleExoPlayer.Builder(app).setMediaSourceFactory(DefaultMediaSourceFactory(DataSource.Factory { failing })).build()
        var prepares = 0
        player.addListener(object : Player.Listener {
            // Every prepare passes through buffering, so this counter equals the number of
            // prepares.
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_BUFFERING) prepares++ }
        })
        // The state supplier always reports Playing, so a missing retry can only come from the
        // error type.
        NetworkRecovery(player, { PlayerState.Playing(null) }, app)
        player.setMediaItem(MediaItem.fromUri("http://media.example/live.mp3"))
        player.prepare()
        // Advances the looper clock 100 ms at a time and sleeps briefly so the loading thread can
        // fail and post its error.
        while (player.playerError == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(2)
        }
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        shadowOf(Looper.getMainLooper()).idle()
        // The count is read before the player is released.
        return prepares.also { player.release() }
    }

    @Test
    fun onlyAnUnknownHostErrorIsPreparedAgainWhenANetworkComesBack() {
        // Two prepares are the first one plus one retry, and the unknown host is wrapped as the
        // cause of a plain IOException; a generic error gets no retry, so the count stays at 1.
        assertEquals(2, preparesAfterNetworkReturns(IOException(UnknownHostException("media.example"))))
        assertEquals(1, preparesAfterNetworkReturns(IOException("reset")))
    }
}
