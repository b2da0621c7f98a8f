/*
 * Pairs an item's audio configuration with its optional media info.
 */
package app.player.service

import be.zaltator.mobile.lib.data.MediaInfo
import be.zaltator.player.audio.model.AudioConfiguration

data class MediaItemTag(val audioConfiguration: AudioConfiguration, val mediaInfo: MediaInfo?)
