/*
 * Checks buildSourceDescription and buildImaAdDescription using MediaInfo values, and checks
 * rewriteForWidth on poster URLs. info() sets only the duration, the DRM field and the target URLs
 * of MediaInfo and leaves the other fields null.
 */
package app.player.source

import app.image.responsive.rewriteForWidth
import be.zaltator.mobile.lib.data.MediaInfo
import be.zaltator.mobile.lib.data.TargetUrl
import be.zaltator.mobile.lib.data.TargetUrlType
import be.zaltator.player.core.Ad
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.addescription.GoogleImaAdDescription
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class SourceBuildersTest {

    private val app = RuntimeEnvironment.getApplication()
    private val ad = Ad("cms-1", "/1/news", true, false, "idfa-1", "CONSENT", "pp-1", "a1", false, true)

    private fun info(duration: Int?, drm: String? = null, vararg targets: Pair<String, String>) = MediaInfo(
        null, null, null, null, duration, null, null, drm, null, targets.map { TargetUrl(TargetUrlType(it.first), it.second) },
    )

    @Test
    fun otherTypesStayUntypedAndNoTokenMeansNoDrm() {
        val source = buildSourceDescription(info(60_000, null, "progressive" to "b.mp4", "mpeg_dash" to "c.mpd"), app, "v1", null, null)
        // The DASH source comes first with its type, and the progressive one follows with no type.
        assertEquals(listOf("c.mpd" to SourceType.DASH, "b.mp4" to null), source.sources.map { it.src to it.type })
        // No DRM token was passed, so no source carries DRM.
        assertTrue(source.sources.all { it.drm == null })
    }

    @Test
    fun adsNeedThirtySecondsOrAnUnknownDuration() {
        // Thresholds: 29 999 ms gives no ads, 30 000 ms gives ads, and a null duration also gives
        // ads.
        assertNull(buildSourceDescription(info(29_999), app, "v1", null, ad).ads)
        assertNotNull(buildSourceDescription(info(30_000), app, "v1", null, ad).ads)
        assertNotNull(buildSourceDescription(info(null), app, "v1", null, ad).ads)
    }

    @Test
    fun theAdTagCarriesTheAdParameters() {
        // isLive is true here, and the tag is parsed as an HTTP URL so its query parameters can be
        // read one by one.
        val url = (buildImaAdDescription(ad, app, "v1", isLive = true) as GoogleImaAdDescription).tagUrl.toHttpUrl()
        mapOf("cmsid" to "cms-1", "iu" to "/1/news", "ppid" to "pp-1", "gdpr_consent" to "CONSENT", "is_lat" to "1", "tcfd" to "0",
            "vpmute" to "1", "vconp" to "1").forEach { (name, value) -> assertEquals(name, value, url.queryParameter(name)) }
        // scor repeats the correlator value.
        assertEquals(url.queryParameter("correlator"), url.queryParameter("scor"))
    }

    @Test
    fun postersTakeTheSmallestBucketThatFits() {
        val poster = "https://img.example/orig/p.jpg"
        // Picks the smallest bucket at least as wide as requested: 350 gets 400, and 2000, wider
        // than every bucket, gets the largest, 1600.
        assertEquals("https://img.example/native_mobile_width400/p.jpg", poster.rewriteForWidth(350f))
        assertEquals("https://img.example/native_mobile_width1600/p.jpg", poster.rewriteForWidth(2000f))
        // A URL without the orig segment is returned unchanged.
        assertEquals("https://img.example/x/p.jpg", "https://img.example/x/p.jpg".rewriteForWidth(350f))
    }
}
