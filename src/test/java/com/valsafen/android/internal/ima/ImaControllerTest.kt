/*
 * Checks the native IMA path of PlayerView. It covers the JavaScript bridges registered for a
 * source with IMA ads, the scripts sent back for ad loading errors, ad errors and ad events, and
 * the PlayerUpdates that ad start and end produce. adEvent builds a bare AdEvent with no ad and no
 * ad data.
 */
package com.valsafen.android.internal.ima

import android.app.Activity
import android.os.Looper
import app.player.model.PlayerUpdate
import be.zaltator.player.core.Ad
import be.zaltator.player.core.MediaUri
import be.zaltator.player.lib.*
import be.zaltator.player.lib.model.VideoConfiguration
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.valsafen.android.internal.ima.bridge.ImaAdsLoaderBridge
import com.valsafen.android.internal.ima.bridge.ImaEventNameMapper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImaControllerTest {

    private fun adEvent(type: AdEvent.AdEventType) = object : AdEvent {
        override fun getType() = type
        override fun getAd(): com.google.ads.interactivemedia.v3.api.Ad? = null
        override fun getAdData() = emptyMap<String, String>()
    }

    @Test
    fun theImaBridgeRequestsAdsAndReportsToThePlayersScripts() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ad = Ad("cms-1", "/1/news", false, false, null, "CONSENT", "pp-1", "a1", true, false)
        // A stream source with an Ad, so the player takes the native IMA path.
        val view = PlayerView(activity, VideoConfiguration(MediaUri.Stream("http://127.0.0.1:9/clip.m3u8"), ad = ad))
        val updates = mutableListOf<PlayerUpdate>()
        view.addEventListener { updates += it }
        // Waits until the source is set, because the bridges are only checked once the player has
        // loaded.
        waitFor { view.player.source != null }

        // Native IMA for a source with IMA ads: the bridges are registered.
        val js = view.player.javaScript
        assertNotNull(js.getInterface("imaDisplayContainerBridge"))
        assertNotNull(js.getInterface("imaAdManagerBridge"))
        val loader = js.getInterface("imaAdsLoaderBridge") as ImaAdsLoaderBridge

        // IMA takes the request; without a tag or a response the loader handler hears FAILED_TO_REQUEST_ADS.
        loader.requestAds("""{"adTagUrl":"http://127.0.0.1:9/vast.xml"}""", """{"enablePreloading":true,"bitrate":800}""")
        // The second request has an empty request JSON and no settings.
        loader.requestAds("", null)
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one loader error script was sent, even after two requests.
        assertEquals(1, js.scripts.count { it.startsWith("imaAndroidAdsLoaderEventHandler.onAdsLoaderError(") })
        assertTrue(js.scripts.last().contains("FAILED_TO_REQUEST_ADS"))

        // Ads manager errors and events go to the event handler; ad start and end reach the listeners.
        val controller = view.imaController!!
        controller.onAdError(object : AdErrorEvent {
            // A hand-built play error, passed straight to the controller as the ads manager would
            // pass it.
            override fun getError() = AdError(AdError.AdErrorType.PLAY, AdError.AdErrorCode.VIDEO_PLAY_ERROR, "boom")
            override fun getUserRequestContext(): Any = Unit
        })
        // The error was forwarded as an onAdErrorEvent script.
        assertTrue(js.scripts.last().startsWith("imaAndroidEventHandler.onAdErrorEvent("))
        controller.onAdEvent(adEvent(AdEvent.AdEventType.STARTED))
        // No ad is stored, so both the can-play and the start event carry a JSON null.
        assertTrue(js.scripts.takeLast(2).all { it.endsWith("',null, null);") })
        // STARTED gave an AdPlayUpdate, and CONTENT_RESUME_REQUESTED gives an AdEndedUpdate, in
        // that order.
        controller.onAdEvent(adEvent(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED))
        assertEquals(listOf(PlayerUpdate.AdPlayUpdate::class, PlayerUpdate.AdEndedUpdate::class), updates.takeLast(2).map { it::class })
    }

    @Test
    fun adEventNamesMapToTheScriptNames() {
        // The lookup is case-sensitive: lowercase "started" has no script name, so it gives null.
        assertEquals(listOf("start", "mute", null), listOf("STARTED", "VOLUME_MUTED", "started").map(ImaEventNameMapper::toJsEventName))
    }
}
