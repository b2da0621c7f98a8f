/*
 * Turns the player's stream of updates into Adobe media analytics calls. One tracker session is
 * built lazily and shared, so every listener this factory hands out reports into the same
 * MediaTracker. A Loaded state starts a session with a media object and merged context data. The
 * playing, paused, closed and ended states, time updates, errors and seek ends map to the matching
 * tracker calls. An ad play update opens an ad break and then an ad, and an ad ended update closes
 * them in reverse order, so the two updates are expected in pairs.
 */
package app.analytics.adobe

import android.content.Context
import app.player.model.PlayerConfiguration
import app.player.model.AnalyticsEvent
import app.player.model.PlayerState
import app.player.model.PlayerUpdate
import app.player.model.TrackAction
import app.player.model.TrackerFactory
import app.player.model.durationSeconds
import app.player.model.isLive
import be.zaltator.mobile.lib.data.MediaInfo
import be.zaltator.mobile.lib.model.MediaType
import com.adobe.marketing.mobile.Media
import com.adobe.marketing.mobile.MediaTracker

/**
 * appName names both the ad break and the ad. sessionTrackContext supplies extra context data at
 * each session start.
 */
class AdobeMediaTracking(
    private val appName: String?,
    private val sessionTrackContext: (PlayerConfiguration, MediaInfo?) -> Map<String, String>
) : TrackerFactory {
    /**
     * Kotlin's default lazy is synchronized, so Media.createTracker runs once, on the first
     * createTracker call, even if first calls race.
     */
    private val lazyTracker by lazy { TrackerSession(Media.createTracker()) }

    /**
     * Ignores both arguments and returns the same listener on every call.
     */
    override fun createTracker(
        context: Context,
        configuration: PlayerConfiguration
    ): (PlayerUpdate) -> Unit = lazyTracker.listener

    /**
     * A null tracker makes the listener drop every update.
     */
    private inner class TrackerSession(private val tracker: MediaTracker?) {

        /**
         * The event@ label lets the null check return from this lambda only, not from an enclosing
         * function.
         */
        val listener: (PlayerUpdate) -> Unit = event@{ event ->
            if (tracker == null) return@event

            when (event) {
                is PlayerUpdate.StateUpdated -> {
                    when (event.state) {
                        is PlayerState.Idle,
                        is PlayerState.Preparing,
                        is PlayerState.Buffering,
                        -> { /* NO-OP */
                        }

                        // metadata loaded
                        is PlayerState.Loaded -> {
                            // live streams are reported with a length of 24 hours (in seconds)
                            val duration = when {
                                event.state.mediaInfo?.isLive == true -> 86400.0
                                // Non-live media with known info reports its own duration, and
                                // missing media info gives 0.0.
                                event.state.mediaInfo != null         -> event.state.mediaInfo.durationSeconds
                                else                                  -> 0.0
                            }
                            // Takes the first non-null title. For example, with analyticsTitle
                            // null and a metadata title present, the metadata title is used; if
                            // all three are null, the name is an empty string.
                            val name = event.configuration.metaData?.analyticsTitle
                                ?: event.configuration.metaData?.title
                                ?: event.state.mediaInfo?.title
                                ?: ""
                            val id = event.configuration.mediaId
                            // The live check comes first, so a live audio stream reports "live",
                            // not "aod".
                            val streamType = when {
                                event.state.mediaInfo?.isLive == true -> "live"
                                event.configuration.mediaType is MediaType.Audio ->
                                    "aod"
                                else ->
                                    "vod"
                            }
                            // The Adobe media type depends only on the configured type, so a live
                            // audio stream is still Audio.
                            val mediaType =
                                if (event.configuration.mediaType is MediaType.Audio)
                                    Media.MediaType.Audio
                                else
                                    Media.MediaType.Video

                            val media = Media.createMediaObject(name, id, duration, streamType, mediaType)
                            // On duplicate keys the session context overrides the configuration context value,
                            // since the right side of Map plus wins.
                            val contextData = (event.configuration.context ?: emptyMap()) +
                                    sessionTrackContext(event.configuration, event.state.mediaInfo)
                            // A session start is sent on every Loaded state this listener
                            // receives.
                            tracker.trackSessionStart(media, contextData)
                        }

                        is PlayerState.Playing   -> tracker.trackPlay()
                        is PlayerState.Paused    -> tracker.trackPause()
                        is PlayerState.Closed    -> tracker.trackSessionEnd()
                        is PlayerState.Ended     -> tracker.trackComplete()

                        is PlayerState.Uninitialized -> { /* NO-OP */
                        }
                    }
                }

                is PlayerUpdate.MetaDataUpdated, is PlayerUpdate.VolumeChangedUpdate, is PlayerUpdate.DurationChangedUpdate,
                is PlayerUpdate.SourceChangedUpdate, is PlayerUpdate.MediaErrorUpdate -> {
                    // NO-OP
                }

                is PlayerUpdate.TimeUpdate -> {
                    tracker.updateCurrentPlayhead(event.currentTime)
                }

                is PlayerUpdate.PlaylistUpdate -> {
                    // NO-OP
                }

                is PlayerUpdate.ErrorUpdate -> {
                    // The configured media id is passed as the error id, so every error for one
                    // media reports the same value.
                    tracker.trackError(event.configuration.mediaId)
                }

                is PlayerUpdate.ActionUpdate -> {
                    when (event.action) {
                        is TrackAction.NextTrack,
                        is TrackAction.PreviousTrack
                        -> { /* NO-OP */
                        }

                        else                     -> {/* NO-OP */
                        }
                    }
                }

                is PlayerUpdate.AnalyticsUpdate -> {
                    // Only SeekEnd is reported. No seek-start event is sent from here.
                    when (event.event) {
                        is AnalyticsEvent.Dispose   -> { /* NO-OP */ }
                        is AnalyticsEvent.SeekEnd   -> tracker.trackEvent(Media.Event.SeekComplete, null, null)
                        else                      -> { /* NO-OP */
                        }
                    }
                }

                is PlayerUpdate.AdPlayUpdate -> {
                    // Every ad gets its own break at position 1 with start time 0.0. The ad
                    // position comes from event.part, defaulting to 1, and a missing duration
                    // becomes 0.0.
                    val adBreak = Media.createAdBreakObject(appName, 1, 0.0)
                    val duration = event.duration ?: 0.0
                    val ad = Media.createAdObject(
                        appName,
                        event.configuration.mediaId,
                        event.part?.toLong() ?: 1L,
                        duration
                    )
                    // The break is started before the ad so that the ad belongs to it.
                    tracker.trackEvent(Media.Event.AdBreakStart, adBreak, null)
                    tracker.trackEvent(Media.Event.AdStart, ad, null)
                }

                is PlayerUpdate.AdEndedUpdate -> {
                    // The ad is closed before its break, mirroring the start order.
                    tracker.trackEvent(Media.Event.AdComplete, null, null)
                    tracker.trackEvent(Media.Event.AdBreakComplete, null, null)
                }
            }
        }
    }
}
