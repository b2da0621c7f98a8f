package com.valsafen.android.internal.ima

import android.app.Activity
import android.os.Looper
import app.player.model.PlayerUpdate
import be.zaltator.player.core.Ad
import be.zaltator.player.core.MediaUri
import be.zaltator.player.lib.LocalMediaServices.Companion.waitFor
import be.zaltator.player.lib.PlayerView
import be.zaltator.player.lib.model.VideoConfiguration
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.valsafen.android.internal.ima.bridge.ImaAdsLoaderBridge
import com.valsafen.android.internal.ima.bridge.ImaEventNameMapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImaControllerTest {

    private fun adEvent(type: AdEvent.AdEventType) = object : AdEvent {
        override fun getType() = type
        override fun getAd(): com.google.ads.interactivemedia.v3.api.Ad? = null
        override fun getAdData(): Map<String, String> = emptyMap()
    }

    @Test
    fun theImaBridgeRequestsAdsAndReportsToThePlayersScripts() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ad = Ad("cms-1", "/1/news", false, false, null, "CONSENT", "pp-1", "a1", true, false)
        val view = PlayerView(activity, VideoConfiguration(MediaUri.Stream("http://127.0.0.1:9/clip.m3u8"), ad = ad))
        val updates = mutableListOf<PlayerUpdate>()
        view.addEventListener { updates += it }
        waitFor { view.player.source != null }

        // A source with an IMA ad description and native IMA asked for: the SDK registers the bridges.
        val js = view.player.javaScript
        val controller = view.imaController!!
        listOf("imaDisplayContainerBridge", "imaAdManagerBridge").forEach { assertNotNull(js.getInterface(it)) }
        val loader = js.getInterface("imaAdsLoaderBridge") as ImaAdsLoaderBridge

        // The player's script asks for ads: the IMA SDK takes the request without a loader error.
        loader.requestAds("""{"adTagUrl":"http://127.0.0.1:9/vast.xml"}""", """{"enablePreloading":true,"bitrate":800}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(js.scripts.none { it.contains("onAdsLoaderError") })

        // Without a tag or a response the loader handler hears FAILED_TO_REQUEST_ADS.
        loader.requestAds("", null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(js.scripts.last().startsWith("imaAndroidAdsLoaderEventHandler.onAdsLoaderError("))
        assertTrue(js.scripts.last().contains("FAILED_TO_REQUEST_ADS"))

        // Errors and events of the ads manager go to the event handler; ad start and end reach the listeners.
        controller.onAdError(object : AdErrorEvent {
            override fun getError() = AdError(AdError.AdErrorType.PLAY, AdError.AdErrorCode.VIDEO_PLAY_ERROR, "boom")
            override fun getUserRequestContext(): Any = Unit
        })
        assertTrue(js.scripts.last().startsWith("imaAndroidEventHandler.onAdErrorEvent("))
        controller.onAdEvent(adEvent(AdEvent.AdEventType.STARTED))
        assertEquals(
            listOf("imaAndroidEventHandler.onAdEvent('adCanPlay',\"null\", null);", "imaAndroidEventHandler.onAdEvent('start',\"null\", null);"),
            js.scripts.takeLast(2),
        )
        controller.onAdEvent(adEvent(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED))
        assertEquals(listOf(PlayerUpdate.AdPlayUpdate::class, PlayerUpdate.AdEndedUpdate::class),
            updates.filter { it is PlayerUpdate.AdPlayUpdate || it is PlayerUpdate.AdEndedUpdate }.map { it::class })
    }

    @Test
    fun adEventNamesMapToTheScriptNames() {
        assertEquals("start", ImaEventNameMapper.toJsEventName("STARTED"))
        assertEquals("skip", ImaEventNameMapper.toJsEventName("SKIPPED"))
        assertEquals("mute", ImaEventNameMapper.toJsEventName("VOLUME_MUTED"))
        assertNull(ImaEventNameMapper.toJsEventName("started"))
    }
}
