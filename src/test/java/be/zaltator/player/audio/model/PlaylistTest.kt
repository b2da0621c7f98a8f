/*
 * Checks Playlist's previous and next lookups: order, the edges of the list, matching on the URI,
 * and tracks the playlist does not hold.
 */
package be.zaltator.player.audio.model

import be.zaltator.player.core.MediaUri
import org.junit.Assert.assertEquals
import org.junit.Test

class PlaylistTest {
    /**
     * Each name gives a distinct stream URI, for example "two" gives ".../two.mp3".
     */
    private fun track(name: String) = AudioConfiguration(MediaUri.Stream("https://radio.example/$name.mp3"), progressConfig = null)

    @Test
    fun neighboursFollowTheOrderAndMatchOnTheUri() {
        val (one, two, three) = listOf("one", "two", "three").map(::track)
        val playlist = Playlist(listOf(one, two, three))
        // The first track has no previous track and the last has no next, so null sits at those
        // ends.
        assertEquals(listOf(null, one, two), listOf(one, two, three).map(playlist::getPreviousTrack))
        assertEquals(listOf(two, three, null), listOf(one, two, three).map(playlist::getNextTrack))
        // Another configuration of the same URI is the same track; an unknown one has no neighbours.
        assertEquals(three, playlist.getNextTrack(track("two").copy(paid = true)))
        // "four" is not in the playlist, so both lookups give null.
        assertEquals(null to null, playlist.getNextTrack(track("four")) to playlist.getPreviousTrack(track("four")))
        // A single track is both the first and the last.
        assertEquals(null, Playlist(listOf(one)).getNextTrack(one))
    }
}
