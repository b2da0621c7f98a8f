/*
 * Script-facing side of ad playback, together with the Java-to-script channel for ad events and
 * errors. Methods marked @JavascriptInterface are called from the web view. Control calls are
 * posted to the main thread before reaching ImaController, while cue points, the current ad and
 * volume are read back directly. onAdEvent and onAdError build script calls on the
 * imaAndroidEventHandler object. currentAd and currentRemainingTime are volatile because the main
 * thread writes them and interface calls from script read them.
 */
package com.valsafen.android.internal.ima.bridge;

import android.webkit.JavascriptInterface;

import com.valsafen.android.internal.ima.ImaController;
import com.valsafen.android.internal.source.ads.SerializableAd;
import com.valsafen.android.internal.source.ads.SerializableAdError;
import com.valsafen.android.internal.util.JavaScript;
import com.valsafen.android.internal.util.json.JsonUtil;
import com.valsafen.android.internal.utils.ThreadUtil;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdEvent;

public class ImaAdManagerBridge {

    public static final String IMA_AD_MANAGER_BRIDGE = "imaAdManagerBridge";
    public static final String IMA_EVENT_HANDLER_BRIDGE = "imaAndroidEventHandler";

    private final ImaController imaController;

    private JavaScript javaScript;
    /**
     * Holds -1 until the first posted refresh completes, and start() sets it back to -1.
     */
    private volatile double currentRemainingTime = -1;
    /**
     * Set by a LOADED event and cleared by COMPLETED or start(). Later events use it as their ad
     * payload.
     */
    private volatile Ad currentAd = null;

    public ImaAdManagerBridge(ImaController imaController, JavaScript javaScript) {
        this.imaController = imaController;
        this.javaScript = javaScript;
    }

    @JavascriptInterface
    public void destroy() {
        ThreadUtil.postToMainThread(new Runnable() {
            @Override
            public void run() {
                imaController.destroyAdsManager();
            }
        });
    }

    @JavascriptInterface
    public String getCuePoints() {
        // Serialised as a JSON array of floats. It is empty when no manager exists.
        return JsonUtil.toJson(imaController.getCuePoints());
    }

    @JavascriptInterface
    public String getCurrentAd() {
        if (currentAd != null) {
            return JsonUtil.toJson(new SerializableAd(currentAd));
        }
        // Script receives null when no ad is stored.
        return null;
    }

    // Returns the last known value; the refresh on the main thread completes asynchronously
    @JavascriptInterface
    public double getRemainingTime() {
        ThreadUtil.postToMainThread(new Runnable() {
            @Override
            public void run() {
                currentRemainingTime = imaController.getRemainingTime();
            }
        });
        return currentRemainingTime;
    }

    @JavascriptInterface
    public double getVolume() {
        return imaController.getVolume();
    }

    @JavascriptInterface
    public void pause() {
        ThreadUtil.postToMainThread(new Runnable() {
            @Override
            public void run() {
                imaController.pause();
            }
        });
    }

    @JavascriptInterface
    public void resume() {
        ThreadUtil.postToMainThread(new Runnable() {
            @Override
            public void run() {
                imaController.resume();
            }
        });
    }

    @JavascriptInterface
    public void setVolume(double volume) {
        imaController.setVolume((float) volume);
    }

    @JavascriptInterface
    public void skip() {
        ThreadUtil.postToMainThread(new Runnable() {
            @Override
            public void run() {
                imaController.skip();
            }
        });
    }

    @JavascriptInterface
    public void start() {
        // The cached time and ad are cleared synchronously, before the posted start runs, so calls
        // made during a new break do not see values from the previous one.
        currentRemainingTime = -1;
        currentAd = null;
        ThreadUtil.postToMainThread(new Runnable() {
            @Override
            public void run() {
                imaController.start();
            }
        });
    }

    @JavascriptInterface
    public void stop() {
        ThreadUtil.postToMainThread(new Runnable() {
            @Override
            public void run() {
                imaController.stop();
            }
        });
    }

    /**
     * The order matters here. LOADED stores the ad before its own event is sent, so that event
     * carries it. COMPLETED clears the ad only after its event is sent. Event types the mapper
     * does not know produce no mapped event. Without a stored ad the event carries a JSON null.
     */
    public void onAdEvent(String eventType, Ad ad) {
        // Null for any type the mapper does not list.
        String mappedEventType = ImaEventNameMapper.toJsEventName(eventType);

        if (eventType.equalsIgnoreCase(AdEvent.AdEventType.LOADED.name())) {
            currentAd = ad;
        }
        // A started ad is additionally announced as playable
        if (eventType.equalsIgnoreCase(AdEvent.AdEventType.STARTED.name())) {
            String canPlayEvent = ImaEventNameMapper.toJsEventName("AD_CAN_PLAY");
            // Produces a call such as imaAndroidEventHandler.onAdEvent('adCanPlay', {...}, null).
            // It runs before the mapped "start" event below, so script always sees adCanPlay
            // first.
            javaScript.execute(new StringBuilder().append(IMA_EVENT_HANDLER_BRIDGE + ".onAdEvent(" +
                    "'" + canPlayEvent + "',")
                    .append(currentAd != null ? JsonUtil.toJson(new SerializableAd(currentAd)) : "null")
                    .append(", null);").toString());
        }
        if (mappedEventType != null) {
            javaScript.execute(new StringBuilder().append(IMA_EVENT_HANDLER_BRIDGE + ".onAdEvent(" +
                            "'" + mappedEventType + "',")
                    .append(currentAd != null ? JsonUtil.toJson(new SerializableAd(currentAd)) : "null")
                    .append(", null);").toString());
        }
        if (eventType.equalsIgnoreCase(AdEvent.AdEventType.COMPLETED.name())) {
            currentAd = null;
        }
    }

    public void onAdError(AdError adError) {
        // The serialised error object is inlined as the single argument to onAdErrorEvent.
        javaScript.execute(IMA_EVENT_HANDLER_BRIDGE + ".onAdErrorEvent(" +
                JsonUtil.toJson(new SerializableAdError(adError)) + ");");
    }
}
