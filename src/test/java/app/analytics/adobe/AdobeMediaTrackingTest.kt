/*
 * Tests AdobeMediaTracking by registering it alone in TrackerRegistry, feeding it player updates
 * through trackAll and reading the calls recorded by the last Media tracker created. The
 * registered context lambda overrides the configuration's section and adds the media info's title,
 * which the session start's context shows.
 */
package app.analytics.adobe

import app.player.model.AnalyticsEvent
import app.player.model.PlayerState
import app.player.model.PlayerUpdate
import app.player.model.TrackerRegistry
import be.zaltator.player.audio.model.AudioConfiguration
import be.zaltator.player.core.MediaUri
import com.adobe.marketing.mobile.Media
import gemius.player.mediaInfo
import gemius.player.playerRun
import gemius.player.trackAll
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdobeMediaTrackingTest {

    private val audio = AudioConfiguration(MediaUri.Vrt("pbs-1"), context = mapOf("show" to "morning", "section" to "header"), progressConfig = null)

    @Before fun register() {
        // The registry is global, so clearing it keeps trackers from other tests out of these
        // runs.
        TrackerRegistry.trackers.clear()
        TrackerRegistry.register(AdobeMediaTracking("news") { c, info -> mapOf("section" to "nieuws", "title" to "${info?.title}") })
    }

    private fun tracked() = Media.getTrackers().last().tracked

    @Test fun runStartsPlaysPausesReportsAdsAndEndsTheSession() {
        trackAll(playerRun(audio, mediaInfo()))

        assertEquals(listOf("sessionStart", "play", "SeekComplete", "playhead", "pause", "SeekComplete", "AdBreakStart",
            "AdStart", "play", "AdComplete", "AdBreakComplete", "play", "complete", "pause", "sessionEnd"), tracked().map { it.name })
        val start = tracked()[0]
        assertEquals(mapOf("media.name" to "Own title", "media.id" to "pbs-1", "media.length" to 600.0,
            "media.streamType" to "aod", "media.type" to "audio"), start.value)
        assertEquals(mapOf("show" to "morning", "section" to "nieuws", "title" to "Own title"), start.context)
        // Index 3 is the playhead entry, checked for its value.
        assertEquals(12.4, tracked()[3].value)
        assertEquals(mapOf("ad.name" to "news", "ad.id" to "pbs-1", "ad.position" to 1L, "ad.length" to 15.0), tracked()[7].value)
    }

    @Test fun liveLengthErrorsAndDispose() {
        trackAll(listOf(
            PlayerUpdate.StateUpdated(PlayerState.Loaded(null, mediaInfo(skinType = "live"), true), audio),
            PlayerUpdate.StateUpdated(PlayerState.Loaded(null, null, true), audio),
            PlayerUpdate.AnalyticsUpdate(AnalyticsEvent.Dispose, audio),
            PlayerUpdate.StateUpdated(PlayerState.Buffering, audio),
            PlayerUpdate.ErrorUpdate("boom", audio),
        ))
        assertEquals(listOf("sessionStart", "sessionStart", "error"), tracked().map { it.name })
        // A live skin reports a length of 86400.0 and stream type live, a Loaded state without
        // media info gives length 0.0, Buffering after Dispose adds no entry, and the error entry
        // carries the media id.
        assertEquals(listOf(86400.0, "live"), (tracked()[0].value as Map<*, *>).let { listOf(it["media.length"], it["media.streamType"]) })
        assertEquals(0.0, (tracked()[1].value as Map<*, *>)["media.length"])
        assertEquals("pbs-1", tracked()[2].value)
    }
}
