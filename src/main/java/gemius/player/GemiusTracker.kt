/*
 * Turns player updates into calls on the Gemius stream SDK `Player`. The factory creates one
 * `PlayerSession` on first use and hands out its listener. The listener keeps state across
 * updates. A `Loaded` state registers a new program and stores its event data, `TimeUpdate` stores
 * the position, and `AdPlayUpdate` registers an ad. Playback states, track actions and seek ends
 * are then sent as ad or program events built from that stored state. The companion and nested
 * types build the content-type path and the dotted tracking code that are attached to each
 * program.
 */
package gemius.player

import android.content.Context
import android.util.Log
import app.player.model.PlayerConfiguration
import app.player.model.AnalyticsEvent
import app.player.model.PlayerState
import app.player.model.PlayerUpdate
import app.player.model.TrackAction
import app.player.model.TrackerFactory
import app.player.model.durationSeconds
import app.player.model.isLive
import app.player.model.toChannel
import be.zaltator.mobile.lib.data.MediaInfo
import be.zaltator.mobile.lib.model.MediaType
import be.zaltator.player.core.MediaDistributionType
import com.gemius.sdk.stream.AdData
import com.gemius.sdk.stream.EventAdData
import com.gemius.sdk.stream.EventProgramData
import com.gemius.sdk.stream.Player
import com.gemius.sdk.stream.PlayerData
import com.gemius.sdk.stream.ProgramData
import java.util.Date

/**
 * `host` and `identifier` go straight to the SDK `Player`, and `contextSection` is sent as the
 * "se" parameter. `contentType` maps media type to tv or radio unless it is overridden. `enabled`
 * controls only logging.
 */
class GemiusTracker(private val host: String, private val identifier: String, private val contextSection: String, private val contentType: (PlayerConfiguration, MediaInfo) -> ContentType = { c, _ -> TrackingHelper.resolveContentType(c) }, private val enabled: Boolean = false) : TrackerFactory {

	// Created by the first `createTracker` call and kept for the life of this factory, so every
	// later call returns the same listener.
	private var session: PlayerSession? = null

	override fun createTracker(context: Context, configuration: PlayerConfiguration): ((PlayerUpdate) -> Unit) {
		var session = this.session
		if (session == null) {
			// Only the first configuration's `mediaId` reaches the `Player` constructor; later
			// configurations reuse this player.
			var player = Player(configuration.mediaId, host, identifier, PlayerData())
			player.setContext(context)
			session = PlayerSession(player)
			this.session = session
		}
		return session.eventListener
	}

	private inner class PlayerSession(private val player: Player) {

		/**
		 * Stays null until a `Loaded` state carries media info. While it is null, every program
		 * event is skipped.
		 */
		var programData: EventProgramData? = null
		/**
		 * The last `TimeUpdate` in whole seconds, truncated. Before any update arrives it is null,
		 * and events send 0.
		 */
		var position: Int? = null

		/**
		 * Set by `AdPlayUpdate` and never cleared. Ad events need both this and `adData`, so once
		 * `adData` is nulled, events go back to the program.
		 */
		var adId: String? = null
		var adData: EventAdData? = null

		var mediaInfo: MediaInfo? = null
		/**
		 * Set on each new program so that the first `Playing` after it can arm `skipNextSeek`.
		 */
		var awaitingFirstPlay: Boolean = false
		var skipNextSeek: Boolean = false
		/**
		 * Set on `Ended` and reset on the next `Loaded`. While it is true, program PAUSE is not
		 * sent.
		 */
		var completed: Boolean = false
		var lastPlayTime: Date? = null

		val eventListener: (PlayerUpdate) -> Unit = { update: PlayerUpdate ->
			when (update) {
				is PlayerUpdate.StateUpdated -> {
					when (val state = update.state) {
						is PlayerState.Idle, is PlayerState.Preparing -> {
							// Do nothing
						}

						is PlayerState.Loaded -> {
							// A `Loaded` state without media info is ignored, and the previous
							// program's state stays in place.
							state.mediaInfo?.let { mediaInfo ->
								log("newProgram for ${update.configuration.mediaId}")

								completed = false
								this.mediaInfo = mediaInfo

								val mediaId = update.configuration.mediaId
								val programData = ProgramData().apply {
									// The name falls back from the analytics title to the metadata
									// title, then to the media title, then to an empty string.
									name = update.configuration.metaData?.analyticsTitle ?: update.configuration.metaData?.title ?: (mediaInfo.title ?: "")
									// Duration is in whole seconds, truncated. Live media sends
									// -1.
									duration = if(!mediaInfo.isLive) mediaInfo.durationSeconds.toInt() else -1
									when (val mediaType = update.configuration.mediaType) {
										is MediaType.Audio -> programType = ProgramData.ProgramType.AUDIO

										is MediaType.Video -> {
											programType = ProgramData.ProgramType.VIDEO
											// The "tv" parameter is added only when a channel
											// resolves. Its value is "undefined" for live media
											// and the configuration's `mediaId` otherwise.
											if (mediaInfo.toChannel(playerConfiguration = update.configuration) != null) {
												addCustomParameter("tv", TrackingHelper.getChannelCode(mediaInfo, update.configuration))
											}
										}
									}
									// With the default mapping, video gives "ce/tv" and audio
									// gives "ce/radio".
									addCustomParameter("ct", this@GemiusTracker.contentType(update.configuration, mediaInfo).path)
									addCustomParameter("_SCT", update.configuration.metaData?.title ?: mediaInfo.title)
									mediaInfo.toChannel(playerConfiguration = update.configuration)?.let { channel ->
										addCustomParameter("channel", channel.channelName)
									}
									addCustomParameter("se", contextSection)
									addCustomParameter("se", contextSection)
									// For example, free, non-live, TV-identical video of 600 s
									// distributed as video on demand gives "vid.tvi.ep.vod.free".
									addCustomParameter("st",
											TrackingHelper.buildTrackingCode(
													mediaInfo = mediaInfo,
													mediaDistributionType = update.configuration.mediaDistributionType,
													isWebExclusive = update.configuration.webExclusive,
													isPaid = update.configuration.paid,
													mediaType = update.configuration.mediaType
											)
									)
								}
								player.newProgram(mediaId, programData)

								// A fresh `EventProgramData` is made for each program, with
								// autoplay taken from the loaded state, and is reused by every
								// later program event.
								this.programData = EventProgramData().apply {
									autoPlay = state.willAutoPlay
								}
								awaitingFirstPlay = true
							}
						}

						is PlayerState.Playing -> {
							// The first Playing after Loaded sets skipNextSeek. The next SeekEnd then
							// clears it instead of sending SEEK.
							if (awaitingFirstPlay) {
								skipNextSeek = true
								awaitingFirstPlay = false
							}
							// Local copies let the compiler smart-cast these mutable properties
							// after the null check.
							val adData = this.adData
							val adId = this.adId
							if (adData != null && adId != null) {
								log("adEvent PLAY")
								player.adEvent(update.configuration.mediaId, adId, position ?: 0, Player.EventType.PLAY, adData)
							} else {
								this.programData?.let {
									log("programEvent PLAY")
									player.programEvent(update.configuration.mediaId, position ?: 0, Player.EventType.PLAY, it)
								}
							}

							// The wall-clock time at each `Playing` state; the live pause time is
							// measured from it.
							lastPlayTime = Date()
						}

						is PlayerState.Paused -> {
							val adData = this.adData
							val adId = this.adId

							val isLive = mediaInfo?.isLive
							// For live media, report the seconds elapsed since playback last started
							val currentTime = if (isLive == true) ((Date().time - (lastPlayTime?.time ?: 0L)) / 1000).toInt() else (position ?: 0)

							if (adData != null && adId != null) {
								log("adEvent PAUSE")
								player.adEvent(update.configuration.mediaId, adId, currentTime, Player.EventType.PAUSE, adData)
							} else if (!completed) {
								// Prevent it being sent after COMPLETE
								this.programData?.let {
									log("programEvent PAUSE")
									player.programEvent(update.configuration.mediaId, currentTime, Player.EventType.PAUSE, it)
								}
							}
						}

						is PlayerState.Closed -> this.programData?.let {
							log("programEvent CLOSE")
							player.programEvent(update.configuration.mediaId, position ?: 0, Player.EventType.CLOSE, it)
						}

						is PlayerState.Ended -> {
							// Set before sending COMPLETE, so a `Paused` state that follows the
							// end sends nothing for the program.
							completed = true
							this.programData?.let {
								log("programEvent COMPLETE")
								player.programEvent(update.configuration.mediaId, position ?: 0, Player.EventType.COMPLETE, it)
							}
						}

						is PlayerState.Uninitialized, is PlayerState.Buffering -> {
							// Do nothing
						}
					}
				}

				is PlayerUpdate.ActionUpdate -> {
					when (val action = update.action) {
						is TrackAction.NextTrack -> this.programData?.let {
							log("programEvent NEXT")
							player.programEvent(update.configuration.mediaId, position ?: 0, Player.EventType.NEXT, it)
						}
						is TrackAction.PreviousTrack -> this.programData?.let {
							log("programEvent PREVIOUS")
							player.programEvent(update.configuration.mediaId, position ?: 0, Player.EventType.PREV, it)
						}
						else -> {}
					}
				}

				is PlayerUpdate.ErrorUpdate -> {
					// Do nothing
				}

				is PlayerUpdate.VolumeChangedUpdate, is PlayerUpdate.DurationChangedUpdate, is PlayerUpdate.SourceChangedUpdate, is PlayerUpdate.MediaErrorUpdate -> {
					// Do nothing
				}

				is PlayerUpdate.AdPlayUpdate -> {
					// An ad update without an id is ignored, and any ad state that is already set
					// stays in place.
					update.adId?.let {
						log("newAd for ${update.adId}")

						val adData = AdData().apply {
							// Unknown duration becomes -1; a known one is truncated, so 15.7
							// becomes 15.
							duration = update.duration?.toInt() ?: -1
							adType = AdData.AdType.SPOT
						}
						player.newAd(it, adData)
						adId = update.adId
						// `part` and `partCount` give the ad's place within its break and the size
						// of the break.
						this.adData = EventAdData().apply {
							autoPlay = true
							adPosition = update.part
							breakSize = update.partCount
						}
					}
				}

				is PlayerUpdate.AdEndedUpdate -> {
					// The log line is written even when no event is sent. `adId` is kept, but
					// clearing `adData` alone routes the next `Playing` to the program.
					log("adEvent COMPLETE")
					val adData = this.adData
					val adId = this.adId
					if (adData != null && adId != null) {
						player.adEvent(update.configuration.mediaId, adId, position ?: 0, Player.EventType.COMPLETE, adData)
					}
					this.adData = null
				}

				is PlayerUpdate.TimeUpdate -> {
					// Truncated toward zero, so 12.9 s is stored as 12.
					position = update.currentTime.toInt()
				}

				is PlayerUpdate.AnalyticsUpdate -> {
					when(val event = update.event) {
						is AnalyticsEvent.Dispose -> {}
						is AnalyticsEvent.SeekEnd -> {
							// The first seek after a new program starts playing is not reported
							if (skipNextSeek) {
								skipNextSeek = false
							} else {
								programData?.let {
									log("programEvent SEEK")
									// The seek reports the time carried by the event, not the
									// stored position.
									player.programEvent(update.configuration.mediaId, event.time.toInt(), Player.EventType.SEEK, it)
								}
							}
						}
						else -> {}
					}
				}

				is PlayerUpdate.MetaDataUpdated -> {
					// Not used
				}

				is PlayerUpdate.PlaylistUpdate -> {
					// Not used
				}
			}
		}

		/**
		 * Writes verbose log lines under the "GemiusTracker" tag only when the factory was built
		 * with `enabled` true.
		 */
		fun log(message: String) {
			if (enabled) Log.v("GemiusTracker", message)
		}
	}

	// The group and category are joined with "/" to form the "ct" value, for example "ce" and "tv"
	// give "ce/tv".
	data class ContentType(val group: String, val category: String?) {
		companion object {
			val tv = ContentType("ce", "tv")
			val radio = ContentType("ce", "radio")
		}

		val path
			get() = listOf(group, category).joinToString("/")
	}

	// Holds the default content-type mapping used by the constructor, along with the builders for
	// the "st" and "tv" values.
	companion object TrackingHelper {
		fun resolveContentType(configuration: PlayerConfiguration) = when(configuration.mediaType) {
			MediaType.Video -> {
				ContentType.tv
			}
			MediaType.Audio -> {
				ContentType.radio
			}
		}

		/**
		 * The description is "live" for live media, "frag" up to 480 s and "ep" above that. For
		 * example, 480.0 s is a fragment and 480.5 s is an episode.
		 */
		fun buildTrackingCode(mediaInfo: MediaInfo, mediaDistributionType: MediaDistributionType, isWebExclusive: Boolean, isPaid: Boolean, mediaType: MediaType): String {
			return when (mediaType) {
				is MediaType.Video -> {
					val videoDescription = if (mediaInfo.isLive) VideoDescription.LIVE else if (mediaInfo.durationSeconds <= 480.0) VideoDescription.FRAGMENT else VideoDescription.EPISODE
					val videoSourceType = if (isWebExclusive) VideoSourceType.WEB_EXCLUSIVE else VideoSourceType.TV_IDENTICAL
					val distributionType = when(mediaDistributionType) {
						is MediaDistributionType.VideoOnDemand -> DistributionType.VIDEO_ON_DEMAND
						is MediaDistributionType.Preview -> DistributionType.PREVIEW
					}
					val priceType = if(isPaid) PriceType.PAID else PriceType.FREE
					// `isLive` is passed as `withoutDistribution`, so live video drops the
					// distribution segment, for example "vid.wex.live.paid".
					VideoTrackingCode(videoSourceType, videoDescription, distributionType, priceType, mediaInfo.isLive).toString()
				}
				is MediaType.Audio -> {
					// Audio follows the same live and 480 s rules, but its code never carries a
					// distribution segment.
					val audioDescription = if (mediaInfo.isLive) AudioDescription.LIVE else if (mediaInfo.durationSeconds <= 480.0) AudioDescription.FRAGMENT else AudioDescription.EPISODE
					val audioSourceType = if (isWebExclusive) AudioSourceType.WEB_EXCLUSIVE else AudioSourceType.RADIO_IDENTICAL
					val priceType = if(isPaid) PriceType.PAID else PriceType.FREE
					AudioTrackingCode(audioSourceType, audioDescription, priceType).toString()
				}
			}
		}

		/**
		 * Live media gets "undefined"; other media gets the configuration's `mediaId`.
		 */
		fun getChannelCode(mediaInfo: MediaInfo, configuration: PlayerConfiguration): String {
			return if(mediaInfo.isLive) "undefined" else configuration.mediaId
		}
	}

	// The code is the segments joined with dots in a fixed order: source, description,
	// distribution only when `withoutDistribution` is false, then price.
	data class VideoTrackingCode(val sourceType: VideoSourceType, val description: VideoDescription, val distribution: DistributionType, val price: PriceType, val withoutDistribution: Boolean) {
		override fun toString(): String = if(withoutDistribution) "vid.${sourceType.trackingCode}.${description.trackingCode}.${price.trackingCode}" else "vid.${sourceType.trackingCode}.${description.trackingCode}.${distribution.trackingCode}.${price.trackingCode}"
	}

	data class AudioTrackingCode(val sourceType: AudioSourceType, val description: AudioDescription, val price: PriceType) {
		/**
		 * For example, free web-exclusive live audio gives "aud.wex.live.free".
		 */
		override fun toString(): String = "aud.${sourceType.trackingCode}.${description.trackingCode}.${price.trackingCode}"
	}

	enum class VideoDescription(val trackingCode: String) {
		EPISODE("ep"),
		FRAGMENT("frag"),
		LIVE("live"),
		PROFESSIONAL_VIDEO("prof"),
		USER_GENERATED_CONTENT("ugc")
	}

	enum class AudioDescription(val trackingCode: String) {
		EPISODE("ep"),
		FRAGMENT("frag"),
		LIVE("live")
	}

	enum class DistributionType(val trackingCode: String) {
		VIDEO_ON_DEMAND("vod"),
		PREVIEW("prev")
	}

	enum class PriceType(val trackingCode: String) {
		FREE("free"),
		PAID("paid")
	}

	enum class VideoSourceType(val trackingCode: String) {
		TV_IDENTICAL("tvi"),
		WEB_EXCLUSIVE("wex")
	}

	enum class AudioSourceType(val trackingCode: String) {
		RADIO_IDENTICAL("rai"),
		WEB_EXCLUSIVE("wex")
	}
}
