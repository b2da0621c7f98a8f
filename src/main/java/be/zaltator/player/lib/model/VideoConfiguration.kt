/*
 * Holds one video playback request as a parcelable data class and turns it into what the player
 * needs. fetchMediaInfo picks the source by URI kind. Vrt URIs query MediaApi with env, the
 * logging flag, the identity token and the client code, while Stream URIs are wrapped locally
 * without a network call. createSourceDescription passes that media info, together with mediaId,
 * metaData and ad, to buildSourceDescription. buildPlayerConfig separately assembles the skin,
 * language, chromeless, cast and ad settings. mediaId is the URI string up to the first "$", so
 * "abc$def" gives "abc", and a string without "$" is kept whole.
 */
package be.zaltator.player.lib.model

import android.content.Context
import android.os.Parcelable
import app.media.api.MediaApi
import app.player.model.PlayerConfiguration
import app.player.source.autoCastStrategy
import app.player.source.buildAdsConfiguration
import app.player.source.buildSourceDescription
import be.zaltator.mobile.lib.data.MediaInfo
import be.zaltator.mobile.lib.data.TargetUrl
import be.zaltator.mobile.lib.data.TargetUrlType
import be.zaltator.mobile.lib.model.Env
import be.zaltator.mobile.lib.model.MediaType
import be.zaltator.player.core.Ad
import be.zaltator.player.core.MediaDistributionType
import be.zaltator.player.core.MediaUri
import be.zaltator.player.core.MetaData
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.ui.UIConfiguration
import kotlinx.parcelize.Parcelize

/**
 * The data defining how tyhe Player will function
 */
@Parcelize
data class VideoConfiguration(
    override val mediaUri: MediaUri,
    override val identityToken: String? = null,
    override val clientCode: String? = null,
    override val context: Map<String, String>? = null,
    override val env: Env = PlayerConfiguration.defaultEnv,
    override val shouldLog: Boolean = false,
    override val metaData: MetaData? = null,
    override val mediaDistributionType: MediaDistributionType = PlayerConfiguration.defaultDistributionType,
    override val webExclusive: Boolean = false,
    override val paid: Boolean = false,
    val ad: Ad? = null,
    val skin: Skin = Skin.Vrt,
    val language: String = "nl",
    val chromeless: Boolean = false,
    val showUiOnlyInFullscreen: Boolean = false,
    val allowFullscreen: Boolean        = true,
    val startInPip : Boolean            = false,
    val autoPlay: Boolean               = true,
    val useErrorView: Boolean           = true
) : PlayerConfiguration(), Parcelable {

    // PlayerConfiguration props
    override val mediaId: String get() = mediaUri.toString().substringBefore("$")
    override val mediaType: MediaType.Video = MediaType.Video

    /**
     * Fetch the media info
     */
    override suspend fun fetchMediaInfo(): MediaInfo = when (val uri = mediaUri) {
        is MediaUri.Vrt -> MediaApi(env, shouldLog).getMediaInfo(uri.mediaReference, identityToken, clientCode)
        is MediaUri.Stream -> {
            // The positional arguments are all null except the last one, a single TargetUrl of
            // type "stream" holding the raw URL, so the source builder sees only that one target.
            MediaInfo(
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                listOf(
                    TargetUrl(
                        TargetUrlType("stream"),
                        uri.url
                    )
                )
            )
        }
    }

    /**
     * Create a SourceDescription for the player to use
     */
    internal suspend fun createSourceDescription(androidContext: Context): SourceDescription =
        buildSourceDescription(fetchMediaInfo(), androidContext, mediaId, metaData, ad)

    /**
     * Build configuration for the Player. This controls skin, ui and more.
     */
    fun buildPlayerConfig(): ValsaFenConfig {
        // Order matters here: default.css comes first, then the skin's CSS, then
        // hideFullscreen.css only when fullscreen is disallowed; listOfNotNull drops the null
        // otherwise. For example, Skin.Sporza with allowFullscreen false yields default.css,
        // sporza.css and hideFullscreen.css, each later prefixed with "skins/".
        val cssFiles = listOfNotNull("default.css", skin.cssFile, if(!allowFullscreen) "hideFullscreen.css" else null)
        // The translation script is loaded before the other scripts, from
        // translations/<language>.js, so the default "nl" loads translations/nl.js. The skin
        // script is added only when jsFile is set, as in skins/ketnetJr.js; otherwise null is
        // passed. Ads are configured only when ad is non-null, and the cast strategy is derived
        // from this whole configuration.
        return ValsaFenConfig.Builder()
            .chromeless(chromeless)
            .castStrategy(autoCastStrategy(this))
            .ads(ad?.let(::buildAdsConfiguration))
            .ui(UIConfiguration.Builder()
                .language(language)
                .build())
            .jsPathsPre("translations/$language.js")
            .jsPaths(if (skin.jsFile != null) "skins/" + skin.jsFile else null)
            .cssPaths(*cssFiles.map { "skins/" + it }.toTypedArray())
            .build()
    }
}
