/*
 * Builds the player's ad setup: a Google IMA ad description whose VAST tag URL is assembled from
 * the Ad fields, the app's package and label, the video id and the live flag, plus an ads
 * configuration with native IMA turned on. The cast strategy helper returns AUTO whatever
 * configuration it gets. buildSourceDescription calls buildImaAdDescription when the media is long
 * enough for ads.
 */
package app.player.source

import android.content.Context
import be.zaltator.player.core.Ad
import be.zaltator.player.lib.model.VideoConfiguration
import com.valsafen.android.api.ads.AdsConfiguration
import com.valsafen.android.api.ads.GoogleImaConfiguration
import com.valsafen.android.api.cast.CastStrategy
import com.valsafen.android.api.source.addescription.AdDescription
import com.valsafen.android.api.source.addescription.GoogleImaAdDescription
import okhttp3.HttpUrl.Companion.toHttpUrl

/** Cast strategy for the player; always [CastStrategy.AUTO]. */
fun autoCastStrategy(configuration: VideoConfiguration): CastStrategy =
    CastStrategy.AUTO

/** Builds the Google IMA ad description whose VAST tag URL carries the ad request parameters. */
fun buildImaAdDescription(
    ad: Ad,
    context: Context,
    videoId: String,
    isLive: Boolean,
): AdDescription {
    // One timestamp feeds both correlator and scor, so the two parameters always carry the same
    // value within a request, and each new call gets a new one.
    val correlator = System.currentTimeMillis().toString()
    val applicationInfo = context.packageManager.getApplicationInfo(context.packageName, 0)
    // The human-readable app label fills the an parameter; the package name fills msid, url and
    // the store description_url.
    val applicationName = context.packageManager.getApplicationLabel(applicationInfo).toString()

    // addQueryParameter percent-encodes each value, so the "&" and "=" inside cust_params are
    // encoded and stay inside that one parameter instead of splitting into new ones.
    val url = "https://pubads.g.doubleclick.net/gampad/ads".toHttpUrl()
        .newBuilder()
        .addQueryParameter("ad_rule", "1")
        .addQueryParameter("cmsid", ad.mrssId) // mrssId param.
        .addQueryParameter("cust_params", "lang=nl&article_taglist=&article_id=${ad.articleId}")
        .addQueryParameter("correlator", correlator)
        .addQueryParameter(
            "description_url",
            "https://play.google.com/store/apps/details?id=${context.packageName}&hl=nl",
        )
        .addQueryParameter("env", "vp")
        .addQueryParameter("gdfp_req", "1")
        .addQueryParameter("impl", "s")
        .addQueryParameter("iu", ad.adUnitId) // adUnitId param.
        .addQueryParameter("output", "vast")
        .addQueryParameter("pp", "AAD")
        .addQueryParameter("ppid", ad.customerId) // PPID param.
        .addQueryParameter("sz", "640x360")
        .addQueryParameter("unviewed_position_start", "1")
        .addQueryParameter("an", applicationName)
        .addQueryParameter("msid", context.packageName)
        .addQueryParameter("url", context.packageName)
        .addQueryParameter("vid", videoId)
        .addQueryParameter("gdpr_consent", ad.consent) // consentString param.
        .addQueryParameter("gdpr", "1")
        .addQueryParameter("hl", "nl")
        .addQueryParameter("idtype", "adid")
        .addQueryParameter("is_lat", if (ad.limitedAdTracking) "1" else "0")
        .addQueryParameter("rdid", ad.idfa)
        .addQueryParameter("scor", correlator)
        .addQueryParameter("tcfd", if (ad.childrenContent) "1" else "0")
        .addQueryParameter("vad_type", "linear")
        .addQueryParameter("vconp", if (isLive) "1" else "0")
        .addQueryParameter("vpa", if (ad.autoplay) "autoplay" else "click")
        .addQueryParameter("vpmute", if (ad.startMuted) "1" else "0")
        .addQueryParameter("wta", "0")
        .build()

    // The IMA description carries only the tag URL; all ad parameters travel inside that string.
    return GoogleImaAdDescription.Builder.googleImaAdDescription(url.toString()).build()
}

/**
 * Wraps a Google IMA configuration with native IMA turned on in an AdsConfiguration.
 */
fun buildAdsConfiguration(ad: Ad): AdsConfiguration {
    return AdsConfiguration.Builder()
        .googleImaConfiguration(
            GoogleImaConfiguration.Builder()
                .useNativeIma(true)
                .build(),
        )
        .build()
}
