/*
 * Maps a media item to a playback channel, and derives a duration in seconds and a live flag from
 * its fields. A channel in the player configuration's metadata takes priority. Otherwise the
 * item's channelId is looked up in a fixed table of known identifiers, where several identifiers
 * lead to the same channel.
 */
package app.player.model

import be.zaltator.mobile.lib.data.MediaInfo
import be.zaltator.player.core.Channel

/**
 * Returns null only when the configuration gives no channel and channelId is null; a non-null
 * channelId always produces some Channel.
 */
fun MediaInfo.toChannel(playerConfiguration: PlayerConfiguration?): Channel? {
    // If the metaData of the configuration contains a channel, we use it
    playerConfiguration?.metaData?.channel?.let { return it }

    // If we can't get a channel from the metaData, we'll look if the channelId helps us creating a channel
    return channelId?.let {
        // Matching is exact and case-sensitive, and any unlisted id becomes a new Channel built
        // from the raw string instead of null.
        when (it) {
            "vualto_ketnet" -> {
                Channel.ketnet
            }
            "vualto_radio1" -> {
                Channel.radio1
            }
            "vualto_radio2" -> {
                Channel.radio2
            }
            "vualto_stubru" -> {
                Channel.stubru
            }
            "vualto_canvas_drm" -> {
                Channel.canvas
            }
            "vualto_canvas_geo" -> {
                Channel.canvas
            }
            "ketnet_jr" -> {
                Channel.ketnet
            }
            "vualto_een" -> {
                Channel.een
            }
            "vualto_mnm" -> {
                Channel.mnm
            }
            "vualto_een_drm" -> {
                Channel.een
            }
            "vualto_een_geo" -> {
                Channel.een
            }
            "één" -> {
                Channel.een
            }
            "ketnet_jr_hls" -> {
                Channel.ketnet
            }
            "vualto_klara" -> {
                Channel.klara
            }
            "vualto_ketnet_drm" -> {
                Channel.ketnet
            }
            "vualto_ketnet_geo" -> {
                Channel.ketnet
            }
            "vualto_mnm_flow" -> {
                Channel.mnm
            }
            "vualto_canvas" -> {
                Channel.canvas
            }
            else -> Channel(it)
        }
    }
}

/**
 * Divides by 1000, so 90500 becomes 90.5; a null duration gives 0.0, the same as a zero-length
 * item.
 */
val MediaInfo.durationSeconds: Double get() = duration?.let { it.toDouble() / 1000 } ?: 0.0
/**
 * Only the exact lowercase value "live" counts, and a null skinType is not live.
 */
val MediaInfo.isLive: Boolean get() = skinType == "live"
