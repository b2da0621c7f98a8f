/*
 * Checks isBehindLiveWindow. A source error is counted when a BehindLiveWindowException is its
 * cause, directly or wrapped in an IOException. An unrelated source error is not counted, and
 * neither is an unexpected error, even when that exception is in its cause.
 */
package app.playback.util

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.source.BehindLiveWindowException
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveWindowErrorTest {
    @Test
    fun onlySourceErrorsCausedByBehindLiveWindowCount() {
        // The expected flags line up with the four exceptions in order.
        assertEquals(
            listOf(true, true, false, false),
            listOf(
                ExoPlaybackException.createForSource(BehindLiveWindowException()),
                ExoPlaybackException.createForSource(IOException(BehindLiveWindowException())),
                ExoPlaybackException.createForSource(IOException("reset")),
                ExoPlaybackException.createForUnexpected(RuntimeException(BehindLiveWindowException()))
            ).map { it.isBehindLiveWindow() }
        )
    }
}
