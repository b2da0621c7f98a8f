/*
 * Covers the comma-separated stored form of Progress, which holds time, duration and timestamp,
 * and the rule for when progress counts as near the end.
 */
package app.player.progress

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ProgressRulesTest {

    @Test
    fun storedProgressIsTimeDurationAndTimestamp() {
        val progress = parseProgress("12,1800,5")
        assertEquals(Progress(12.0, 1800.0, 5), progress)
        // Time and duration are written back as doubles, so "12" comes back as "12.0".
        assertEquals("12.0,1800.0,5", progress.format())
        assertEquals(progress, parseProgress(progress.format()))
        // Fewer than three fields or a field that is not a number makes parsing throw.
        assertThrows(IndexOutOfBoundsException::class.java) { parseProgress("12,1800") }
        assertThrows(NumberFormatException::class.java) { parseProgress("12,x,5") }
    }

    @Test
    fun theLastFifteenSecondsCountAsTheEnd() {
        // Near the end means at least duration minus 15 seconds: 285 of 300 qualifies and 284.9
        // does not.
        assertTrue(Progress(285.0, 300.0, 0).isNearEnd)
        assertFalse(Progress(284.9, 300.0, 0).isNearEnd)
    }
}
