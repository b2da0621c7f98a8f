/*
 * Builds the MediaMetadataCompat for a media item from its optional MetaData, with MediaInfo
 * supplying fallback values. Every item is marked as not downloaded.
 */
package app.playback.util

import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat

import be.zaltator.mobile.lib.data.MediaInfo
import be.zaltator.player.core.MetaData

fun toMediaMetadata(mediaInfo: MediaInfo, data: MetaData?) = MediaMetadataCompat.Builder().apply {
    // mediaInfo.title is used only when the MetaData title is an empty string; a null MetaData or
    // title leaves the key null.
    putString(MediaMetadataCompat.METADATA_KEY_TITLE, data?.title?.ifEmpty { mediaInfo.title })
    // The duration is widened to Long as is, with no unit conversion.
    mediaInfo.duration?.let { putLong(MediaMetadataCompat.METADATA_KEY_DURATION, it.toLong()) }
    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, data?.title?.ifEmpty { mediaInfo.title })
    // Unlike the other text keys, the subtitle falls back to "" when it is null.
    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, data?.subtitle?.ifEmpty { mediaInfo.shortDescription } ?: "")
    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, data?.image?.ifEmpty { mediaInfo.posterImageUrl })
    putLong(
        MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS,
        MediaDescriptionCompat.STATUS_NOT_DOWNLOADED
    )
}.build()!!
