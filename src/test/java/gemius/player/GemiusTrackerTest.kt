/*
 * Checks GemiusTracker end to end against a HitCollector. One audio configuration and one video
 * configuration are each run through playerRun, with a single fresh tracker registered for each
 * run. The test asserts the order and parameters of the program, event and ad hits, and then the
 * content type, channel code and tracking code helpers on their own.
 */
package gemius.player

import app.player.model.TrackerRegistry
import be.zaltator.player.audio.model.AudioConfiguration
import be.zaltator.player.core.Channel
import be.zaltator.player.core.MediaDistributionType
import be.zaltator.player.core.MediaUri
import be.zaltator.player.core.MetaData
import be.zaltator.player.lib.model.VideoConfiguration
import be.zaltator.mobile.lib.model.MediaType
import gemius.player.GemiusTracker.ContentType
import gemius.player.GemiusTracker.TrackingHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GemiusTrackerTest {

    private val collector = HitCollector()
    /**
     * "name" is taken from analyticsTitle, while "_SCT" is taken from title.
     */
    private val metaData = MetaData(title = "Morning show", analyticsTitle = "morning-show")

    @After fun close() = collector.close()

    @Test fun audioAndVideoRunsSendProgramsAndEventsInOrder() {
        // The player and program ids come out as "pbs-1", so the part of the reference from "$" on
        // is dropped.
        val audio = AudioConfiguration(MediaUri.Vrt("pbs-1\$x"), metaData = metaData, progressConfig = null)
        val video = VideoConfiguration(MediaUri.Vrt("pbs-2"), metaData = metaData.copy(channel = Channel.canvas), webExclusive = true, paid = true)
        val programs = listOf(audio, video).map { configuration ->
            TrackerRegistry.trackers.clear()
            TrackerRegistry.register(GemiusTracker(collector.url, "script-1", "nieuws", enabled = true))
            trackAll(playerRun(configuration, mediaInfo()))

            // Eleven hits come from fifteen updates. Buffering, SeekEnd(0.0), TimeUpdate and the
            // Paused after Ended add no hit of their own.
            val hits = collector.take(11)
            assertEquals(listOf("program", "event PLAY", "event PAUSE", "event SEEK", "ad ad-1", "event PLAY ad-1",
                "event COMPLETE ad-1", "event PLAY", "event NEXT", "event COMPLETE", "event CLOSE"),
                hits.map { listOfNotNull(it.path.substringAfter("/stream/"), it.params["event"], it.params["ad"]).joinToString(" ") })
            // PLAY is at 0, PAUSE at 12 from the 12.4 time update, and SEEK at 30 from
            // SeekEnd(30.0).
            assertEquals(listOf("0", "12", "30"), hits.subList(1, 4).map { it.params["offset"] })
            // The duration of 15 comes from the ad's 15.0 seconds.
            assertEquals(listOf("15", "spot"), listOf(hits[4].params["duration"], hits[4].params["adType"]))
            // The position of 1 and the break size of 2 come from AdPlayUpdate(c, "ad-1", 15.0, 1,
            // 2).
            assertEquals(listOf("1", "2"), listOf(hits[5].params["adPosition"], hits[5].params["breakSize"]))
            assertFalse(collector.more())
            // The program hit's parameters are the value for this configuration.
            hits[0].params
        }
        // The duration of "600" is the 600.0 seconds of Loaded.
        val common = mapOf("id" to "script-1", "name" to "morning-show", "duration" to "600", "_SCT" to "Morning show", "se" to "nieuws")
        // Audio maps channel id "vualto_radio1" to "radio1". It is neither web-exclusive nor paid,
        // so its code is "aud.rai.ep.free".
        assertEquals(common + mapOf("player" to "pbs-1", "program" to "pbs-1", "type" to "audio", "ct" to "ce/radio",
            "channel" to "radio1", "st" to "aud.rai.ep.free"), programs[0])
        // Video adds a "tv" key and takes its channel from metaData. Being web-exclusive and paid,
        // its code has "wex" and ends in "paid".
        assertEquals(common + mapOf("player" to "pbs-2", "program" to "pbs-2", "type" to "video", "ct" to "ce/tv",
            "tv" to "pbs-2", "channel" to "canvas", "st" to "vid.wex.ep.vod.paid"), programs[1])
    }

    @Test fun contentTypeAndChannelCode() {
        val audio = AudioConfiguration(MediaUri.Vrt("pbs-1"), progressConfig = null)
        assertEquals("ce/radio", TrackingHelper.resolveContentType(audio).path)
        assertEquals("ce/tv", TrackingHelper.resolveContentType(VideoConfiguration(MediaUri.Vrt("pbs-2"))).path)
        assertEquals("ce/null", ContentType("ce", null).path)
        assertEquals("pbs-1", TrackingHelper.getChannelCode(mediaInfo(), audio))
        // A live skin has no channel code, so it gives "undefined". A vod skin gives the program
        // id.
        assertEquals("undefined", TrackingHelper.getChannelCode(mediaInfo(skinType = "live"), audio))
    }

    @Test fun trackingCode() {
        fun code(info: be.zaltator.mobile.lib.data.MediaInfo, type: MediaType, wex: Boolean = false, paid: Boolean = false,
                 distribution: MediaDistributionType = MediaDistributionType.VideoOnDemand) =
            TrackingHelper.buildTrackingCode(info, distribution, wex, paid, type)
        // Video with 480000 ms gives "frag".
        assertEquals("vid.tvi.frag.vod.free", code(mediaInfo(480_000), MediaType.Video))
        // Video with 480500 ms gives "ep", so the split lies at 480000 ms. A web-exclusive video
        // uses "wex" where others use "tvi". Preview distribution gives "prev", and paid gives
        // "paid".
        assertEquals("vid.wex.ep.prev.paid", code(mediaInfo(480_500), MediaType.Video, true, true, MediaDistributionType.Preview))
        // A live skin drops the fragment or episode part and the distribution part.
        assertEquals("vid.tvi.live.free", code(mediaInfo(skinType = "live"), MediaType.Video))
        // Audio with no duration counts as a fragment and has no distribution part.
        assertEquals("aud.wex.frag.paid", code(mediaInfo(null), MediaType.Audio, true, true))
        assertEquals("aud.rai.live.free", code(mediaInfo(skinType = "live"), MediaType.Audio))
    }
}
