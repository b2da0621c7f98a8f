/*
 * Script-facing control of the ads loader, plus two callbacks into script on the
 * imaAndroidAdsLoaderEventHandler object. Each interface method posts its work to the main thread
 * and calls ImaController. The controller calls back here when a request fails or when an
 * AdsManager has loaded.
 */
package com.valsafen.android.internal.ima.bridge;

import android.webkit.JavascriptInterface;

import com.valsafen.android.internal.ima.ImaController;
import com.valsafen.android.internal.source.ads.SerializableAdError;
import com.valsafen.android.internal.util.JavaScript;
import com.valsafen.android.internal.util.json.JsonUtil;
import com.valsafen.android.internal.utils.ThreadUtil;

import com.google.ads.interactivemedia.v3.api.AdError;

public class ImaAdsLoaderBridge {

    public static final String IMA_ADS_LOADER_BRIDGE = "imaAdsLoaderBridge";
    public static final String IMA_ADSLOADER_EVENT_HANDLER_BRIDGE = "imaAndroidAdsLoaderEventHandler";

    private final ImaController imaController;
    private JavaScript javaScript;

    public ImaAdsLoaderBridge(ImaController imaController, JavaScript javaScript) {
        this.imaController = imaController;
        this.javaScript = javaScript;
    }

    @JavascriptInterface
    public void contentComplete() {
        ThreadUtil.postToMainThread(new Runnable() {
            @Override
            public void run() {
                imaController.contentComplete();
            }
        });
    }

    @JavascriptInterface
    public void destroy() {
        ThreadUtil.postToMainThread(new Runnable() {
            @Override
            public void run() {
                imaController.destroyAdsLoader();
            }
        });
    }

    @JavascriptInterface
    public void requestAds(final String adConfig, final String renderConfig) {
        ThreadUtil.postToMainThread(new Runnable() {
            @Override
            public void run() {
                imaController.requestAds(adConfig, renderConfig);
            }
        });
    }

    /**
     * Called for LOAD-type loader errors and for an ad config that could not be parsed.
     */
    public void onAdError(AdError adError) {
        javaScript.execute(IMA_ADSLOADER_EVENT_HANDLER_BRIDGE + ".onAdsLoaderError(" +
                JsonUtil.toJson(new SerializableAdError(adError)) + ");");
    }

    /**
     * Sent only after the AdsManager has been initialised and its listeners attached.
     */
    public void onAdsLoaderLoaded() {
        javaScript.execute(IMA_ADSLOADER_EVENT_HANDLER_BRIDGE + ".onAdsLoaderLoaded();");
    }
}
