/*
 * Turns media info into a ValsaFen SourceDescription. Target URLs are sorted, each mapped to a
 * typed source with its stream type and, when a DRM token exists, VU-DRM Widevine and PlayReady
 * key systems. Ads are attached only when isDurationValid passes, and the poster prefers the
 * metadata image over the rewritten poster URL.
 */
package app.player.source

import android.content.Context
import app.image.responsive.rewriteForScreen
import be.zaltator.mobile.lib.data.MediaInfo
import be.zaltator.mobile.lib.data.TargetUrl
import be.zaltator.player.core.Ad
import be.zaltator.player.core.MetaData
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.drm.KeySystemConfiguration
import com.valsafen.android.api.source.drm.preintegration.VudrmDRMConfiguration

/** Ad breaks need a minimum media length; shorter clips play ad-free. */
private const val MINIMUM_DURATION_FOR_ADS_MILLIS = 30_000

/**
 * Unknown or zero duration counts as valid; for example 20_000 returns false, while null, 0 or
 * 30_000 return true.
 */
fun isDurationValid(info: MediaInfo): Boolean {
    val duration = info.duration
    return duration == null || duration == 0 || duration >= MINIMUM_DURATION_FOR_ADS_MILLIS
}

/**
 * Exact, case-sensitive match on "live"; any other skin type is treated as on-demand.
 */
fun isLive(info: MediaInfo): Boolean = info.skinType == "live"

/**
 * Builds a ValsaFen [SourceDescription] from the media info: the sorted
 * target URLs with their source types and VU-DRM key systems, the IMA ads
 * when the media allows them, and the poster image.
 */
fun buildSourceDescription(
    info: MediaInfo,
    context: Context,
    videoId: String,
    metaData: MetaData?,
    ad: Ad?,
): SourceDescription {
    // Every source gets the same DRM token, and the player receives them in typeComparator order.
    val typedSources = info.targetUrls
        .sortedWith(TargetUrl.typeComparator)
        .map { it.toTypedSource(info.drm) }
        .toTypedArray()

    val builder = SourceDescription.Builder.sourceDescription(*typedSources)

    // A too-short clip never calls ads; a long enough clip with a null ad calls ads(null).
    if (isDurationValid(info)) {
        builder.ads(ad?.let { buildImaAdDescription(it, context, videoId, isLive(info)) })
    }
    if (metaData?.image != null || info.posterImageUrl != null) {
        // The !! is reached only when metaData's image is null, and the condition then guarantees
        // posterImageUrl is non-null; only the poster URL is rewritten for the screen.
        val image = metaData?.image ?: info.posterImageUrl!!.rewriteForScreen(context)
        builder.poster(image)
    }

    return builder.build()
}

/**
 * Unknown type strings return null, and toTypedSource then leaves the source type unset.
 */
fun String.toSourceType(): SourceType? = when (this) {
    "hls" -> SourceType.HLS
    "mpeg_dash" -> SourceType.DASH
    else -> null
}

fun TargetUrl.toTypedSource(drmToken: String?): TypedSource {
    val builder = TypedSource.Builder.typedSource(url)
    type.value.toSourceType()?.let(builder::type)
    // Without a token the source is built with no DRM; with one, both key systems use fixed
    // license URLs.
    if (drmToken != null) {
        builder.drm(
            VudrmDRMConfiguration.Builder.vudrmDrm(drmToken)
                .widevine(KeySystemConfiguration("https://widevine-proxy.drm.technology/proxy"))
                .playready(KeySystemConfiguration("https://playready-license.drm.technology/rightsmanager.asmx"))
                .build(),
        )
    }
    return builder.build()
}
