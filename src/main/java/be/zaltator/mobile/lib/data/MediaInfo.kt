/*
 * Describes one playable item: nullable descriptive and DRM fields plus a non-null list of
 * candidate stream URLs.
 */
package be.zaltator.mobile.lib.data

import java.util.Date

data class MediaInfo(
    val channelId: String?,
    val title: String?,
    val shortDescription: String?,
    val posterImageUrl: String?,
    val duration: Int?,
    val aspectRatio: String?,
    val skinType: String?,
    val drm: String?,
    val drmExpired: Date?,
    val targetUrls: List<TargetUrl>
)
