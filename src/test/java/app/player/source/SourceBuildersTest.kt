package app.player.source

import app.image.responsive.rewriteForWidth
import be.zaltator.mobile.lib.data.MediaInfo
import be.zaltator.mobile.lib.data.TargetUrl
import be.zaltator.mobile.lib.data.TargetUrlType
import be.zaltator.player.core.Ad
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.addescription.GoogleImaAdDescription
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SourceBuildersTest {

    private val app = RuntimeEnvironment.getApplication()
    private val ad = Ad("cms-1", "/1/news", true, false, "idfa-1", "CONSENT", "pp-1", "a1", false, true)

    private fun info(duration: Int?, drm: String? = null, vararg targets: Pair<String, String>) = MediaInfo(
        null, null, null, null, duration, null, null, drm, null, targets.map { TargetUrl(TargetUrlType(it.first), it.second) },
    )

    @Test
    fun dashComesFirstAndTypesAndDrmFollowTheMedia() {
        val targets = arrayOf("hls" to "a.m3u8", "progressive" to "b.mp4", "mpeg_dash" to "c.mpd")
        val plain = buildSourceDescription(info(60_000, null, *targets), app, "v1", null, null)
        assertEquals(listOf("c.mpd", "a.m3u8", "b.mp4"), plain.sources.map { it.src })
        assertEquals(listOf(SourceType.DASH, SourceType.HLS, null), plain.sources.map { it.type })
        assertEquals(listOf(null, null, null), plain.sources.map { it.drm })
        val drm = buildSourceDescription(info(60_000, "tok", *targets), app, "v1", null, null)
        assertEquals(listOf("tok", "tok", "tok"), drm.sources.map { it.drm.token })
    }

    @Test
    fun adsNeedThirtySecondsOrAnUnknownDuration() {
        assertNull(buildSourceDescription(info(29_999), app, "v1", null, ad).ads)
        assertNotNull(buildSourceDescription(info(30_000), app, "v1", null, ad).ads)
        assertNotNull(buildSourceDescription(info(null), app, "v1", null, ad).ads)
    }

    @Test
    fun theAdTagCarriesTheAdParameters() {
        val url = (buildImaAdDescription(ad, app, "v1", isLive = true) as GoogleImaAdDescription).tagUrl.toHttpUrl()
        val expected = mapOf(
            "cmsid" to "cms-1", "iu" to "/1/news", "ppid" to "pp-1", "gdpr_consent" to "CONSENT", "rdid" to "idfa-1",
            "vid" to "v1", "is_lat" to "1", "tcfd" to "0", "vconp" to "1", "vpa" to "click", "vpmute" to "1",
            "cust_params" to "lang=nl&article_taglist=&article_id=a1",
        )
        expected.forEach { (name, value) -> assertEquals(name, value, url.queryParameter(name)) }
        assertEquals(url.queryParameter("correlator"), url.queryParameter("scor"))
    }

    @Test
    fun postersTakeTheSmallestBucketThatFits() {
        val poster = "https://img.example/orig/p.jpg"
        assertEquals("https://img.example/native_mobile_width400/p.jpg", poster.rewriteForWidth(350f))
        assertEquals("https://img.example/native_mobile_width400/p.jpg", poster.rewriteForWidth(400f))
        assertEquals("https://img.example/native_mobile_width1600/p.jpg", poster.rewriteForWidth(2000f))
        assertEquals("https://img.example/x/p.jpg", "https://img.example/x/p.jpg".rewriteForWidth(350f))
    }
}
