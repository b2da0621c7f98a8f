/*
 * Connects the IMA ads SDK to a JavaScript ad layer running in the player's web view. The
 * constructor registers three bridge objects as JavaScript interfaces. Script calls reach this
 * controller through them, and results go back to script through the ads-loader and ad-manager
 * bridges. A request parses JSON config, builds an ad UI view and display container, creates an
 * AdsLoader and sends the request. When the AdsManager arrives it is initialised and this class
 * becomes its error and event listener. Player listeners and the lifecycle registration are added
 * when a loader is created and removed again by stop().
 */
package com.valsafen.android.internal.ima;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valsafen.android.api.event.EventListener;
import com.valsafen.android.api.event.player.PlayerEventTypes;
import com.valsafen.android.api.event.player.PresentationModeChange;
import com.valsafen.android.api.event.player.TimeUpdateEvent;
import com.valsafen.android.api.event.player.VolumeChangeEvent;
import com.valsafen.android.internal.ima.bridge.ImaAdManagerBridge;
import com.valsafen.android.internal.ima.bridge.ImaAdsLoaderBridge;
import com.valsafen.android.internal.ima.bridge.ImaDisplayContainerBridge;
import com.valsafen.android.internal.ads.AdConfig;
import com.valsafen.android.internal.ads.ima.config.ImaRenderingSettingsConfig;
import com.valsafen.android.internal.integrations.Integration;
import com.valsafen.android.internal.player.InternalPlayer;
import com.valsafen.android.internal.util.json.JsonUtil;
import com.valsafen.android.internal.util.lifecycle.LifeCycleListener;
import com.valsafen.android.internal.util.lifecycle.LifeCycleManager;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.List;
import java.util.Objects;

public class ImaController implements Integration, AdErrorEvent.AdErrorListener, AdEvent.AdEventListener, LifeCycleListener {

    private ViewGroup playerContainer;
    private ViewGroup adUiContainer;
    private InternalPlayer player;
    private AdsLoader adsLoader;
    private AdDisplayContainer adDisplayContainer;
    private AdsManager adsManager;
    private ImaSdkFactory imaSdkFactory;
    /**
     * True while adUiContainer is attached to playerContainer. show() and hide() check it so the
     * view is never added or removed twice. It also blocks content progress reporting and decides
     * whether playback resumes after the app returns from background.
     */
    private boolean isAdDisplayed = false;
    /**
     * Captured on each presentation mode change and read on activity resume, so an ad is not
     * restarted if the player was already paused at that point.
     */
    private boolean wasPlayerPaused = false;

    private ImaAdsLoaderBridge imaAdsLoaderBridge;
    private ImaDisplayContainerBridge imaAdDisplayContainerBridge;
    private ImaAdManagerBridge imaAdManagerBridge;

    /**
     * Last player position from TIMEUPDATE, treated as seconds: it is multiplied by 1000 for the
     * content progress provider, so 12.5 becomes 12500 ms. reset() sets it back to 0.
     */
    private double currentTime = 0;

    /**
     * Forwards player volume changes to script as ad events, but only once an AdsManager exists. A
     * volume of 0 is sent as VOLUME_MUTED ("mute") and any other value as VOLUME_CHANGED
     * ("volumeChange"). The null ad means the payload carries whatever ad the bridge has stored.
     */
    private EventListener<VolumeChangeEvent> volumeListener = new EventListener<VolumeChangeEvent>() {
        @Override
        public void handleEvent(VolumeChangeEvent event) {
            if (adsManager != null) {
                if (event.getVolume() != 0) {
                    imaAdManagerBridge.onAdEvent("VOLUME_CHANGED", null);
                }
                else {
                    imaAdManagerBridge.onAdEvent("VOLUME_MUTED", null);
                }
            }
        }
    };

    private EventListener<TimeUpdateEvent> timeUpdateListener = new EventListener<TimeUpdateEvent>() {
        @Override
        public void handleEvent(TimeUpdateEvent event) {
            currentTime = event.getCurrentTime();
        }
    };

    /**
     * Attached to the loader until an AdsManager loads. Only LOAD-type errors reach the loader's
     * script handler; errors of any other type are dropped here.
     */
    private AdErrorEvent.AdErrorListener adsLoaderErrorListener = new AdErrorEvent.AdErrorListener() {
        @Override
        public void onAdError(AdErrorEvent adErrorEvent) {
            if (adErrorEvent.getError().getErrorType() == AdError.AdErrorType.LOAD) {
                imaAdsLoaderBridge.onAdError(adErrorEvent.getError());
            }
        }
    };

    private EventListener<PresentationModeChange> presentationModeListener = new EventListener<PresentationModeChange>() {
        @Override
        public void handleEvent(PresentationModeChange event) {
            wasPlayerPaused = player.isPaused();
        }
    };

    public ImaController(InternalPlayer player, ViewGroup playerContainer) {
        this.player = player;
        this.playerContainer = playerContainer;
        this.imaSdkFactory = ImaSdkFactory.getInstance();

        // Each bridge is exposed to script under its constant name. The manager and loader bridges
        // also keep the JavaScript handle so they can call back into script.
        imaAdDisplayContainerBridge = new ImaDisplayContainerBridge(this);
        player.getJavaScript().addJavascriptInterface(imaAdDisplayContainerBridge, ImaDisplayContainerBridge.IMA_DISPLAY_CONTAINER_BRIDGE);

        imaAdManagerBridge = new ImaAdManagerBridge(this, player.getJavaScript());
        player.getJavaScript().addJavascriptInterface(imaAdManagerBridge, ImaAdManagerBridge.IMA_AD_MANAGER_BRIDGE);

        imaAdsLoaderBridge = new ImaAdsLoaderBridge(this, player.getJavaScript());
        player.getJavaScript().addJavascriptInterface(imaAdsLoaderBridge, ImaAdsLoaderBridge.IMA_ADS_LOADER_BRIDGE);
    }

    private void removeEventListeners() {
        player.removeEventListener(PlayerEventTypes.VOLUMECHANGE, volumeListener);
        player.removeEventListener(PlayerEventTypes.TIMEUPDATE, timeUpdateListener);
        player.removeEventListener(PlayerEventTypes.PRESENTATIONMODECHANGE, presentationModeListener);
    }

    private void createAdDisplayContainer() {
        adUiContainer = createAdUiContainer();
        // A fresh UI view is built for every request. It is not attached to the player container
        // until show() is called.
        adDisplayContainer = ImaSdkFactory.createAdDisplayContainer(adUiContainer, SdkOwnedAdPlayer.create(playerContainer.getContext(), adUiContainer));
    }

    private ViewGroup createAdUiContainer() {
        FrameLayout frameLayout = new FrameLayout(playerContainer.getContext());
        // MATCH_PARENT in both directions makes the ad UI cover the whole player container once it
        // is added.
        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        frameLayout.setLayoutParams(layoutParams);
        return frameLayout;
    }

    public float getVolume() {
        return (float) player.getVolume();
    }

    public void hide() {
        if (isAdDisplayed) {
            playerContainer.removeView(adUiContainer);
        }
        isAdDisplayed = false;
    }

    public void pause() {
        adsManager.pause();
    }

    public void resume() {
        adsManager.resume();
    }

    public void show() {
        if (!isAdDisplayed) {
            playerContainer.addView(adUiContainer);
        }
        isAdDisplayed = true;
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        imaAdManagerBridge.onAdError(adErrorEvent.getError());
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        // The SDK enum name is passed as a string, for example FIRST_QUARTILE, which the bridge
        // maps to "firstQuartile" before sending it to script.
        imaAdManagerBridge.onAdEvent(adEvent.getType().name(), adEvent.getAd());
    }

    @Override
    public void onTPVActivityPause() {

    }

    @Override
    public void onTPVActivityResume() {
        // Resumes only when the ad UI is showing and the player was not paused at the last
        // presentation mode change.
        if (isAdDisplayed && !wasPlayerPaused) {
            resume();
        }
    }

    public void skip() {
        adsManager.skip();
    }

    public void start() {
        if (adsManager != null) {
            adsManager.start();
        }
    }

    /**
     * Unregisters the player and lifecycle listeners, discards the current ad break and destroys
     * the display container. The adsManager reference and the ad UI view are left in place.
     */
    public void stop() {
        removeEventListeners();
        LifeCycleManager.getInstance().removeListener(this);

        if (adsManager != null) {
            adsManager.discardAdBreak();
        }

        if (adDisplayContainer != null) {
            adDisplayContainer.destroy();
        }
        adDisplayContainer = null;
    }

    @Override
    public void destroy() {

    }

    @Override
    public void reset() {
        // Destroys the manager, zeroes the stored content time, then destroys the display
        // container and clears the ad UI view.
        if (adsManager != null) {
            adsManager.destroy();
        }
        currentTime = 0;
        releaseAdResources();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void setup() {

    }

    @Override
    public boolean shouldResumeAfterBackground() {
        // The app asks for playback to resume after background only while ad UI is attached.
        return isAdDisplayed;
    }

    public void contentComplete() {
        adsLoader.contentComplete();
    }

    public void destroyAdsManager() {
        if (adsManager != null) {
            adsManager.destroy();
            // After this, start(), getCuePoints(), getRemainingTime() and the volume listener all
            // take their no-manager path.
            adsManager = null;
        }
    }

    public void destroyAdsLoader() {
        adsLoader = null;
    }

    public void releaseAdResources() {
        if (adDisplayContainer != null) {
            adDisplayContainer.destroy();
            adDisplayContainer = null;
        }
        if (adUiContainer != null) {
            // Clears the child views of the ad UI before the reference is dropped.
            adUiContainer.removeAllViews();
            adUiContainer = null;
        }
    }

    public Float[] getCuePoints() {
        if (adsManager != null) {
            List<Float> cuePoints =  adsManager.getAdCuePoints();
            return cuePoints.toArray(new Float[cuePoints.size()]);
        }
        // With no manager, an empty array is returned, so script receives an empty JSON list.
        return new Float[]{};
    }

    public double getRemainingTime() {
        if (adsManager == null) {
            // -1 signals that no manager exists.
            return -1;
        }
        VideoProgressUpdate adProgress = adsManager.getAdProgress();
        // Converts milliseconds to seconds. For example, a duration of 30000 and a current time of
        // 12000 give 18.0.
        return (adProgress.getDurationMs() - adProgress.getCurrentTimeMs()) / 1000.0;
    }

    @Override
    public boolean isSourceChangeDependent() {
        return false;
    }

    /**
     * Player listeners and the lifecycle listener are registered here, once per loader, and stop()
     * removes them. enablePreloading is applied whenever a rendering config exists. The other
     * settings override SDK defaults only when they are non-null.
     */
    private AdsLoader createAdsLoader(AdDisplayContainer adDisplayContainer, ImaRenderingSettingsConfig renderSettingsConfig) {
        addEventListeners();
        LifeCycleManager.getInstance().addListener(this);

        final AdsLoader adsLoader = imaSdkFactory.createAdsLoader(playerContainer.getContext(), imaSdkFactory.createImaSdkSettings(), adDisplayContainer);
        final AdsRenderingSettings adsRenderingSettings = imaSdkFactory.createAdsRenderingSettings();

        if (renderSettingsConfig != null) {
            adsRenderingSettings.setEnablePreloading(renderSettingsConfig.enablePreloading);

            if (renderSettingsConfig.mimeTypes != null) {
                adsRenderingSettings.setMimeTypes(renderSettingsConfig.mimeTypes);
            }
            if (renderSettingsConfig.playAdsAfterTime != null) {
                adsRenderingSettings.setPlayAdsAfterTime(renderSettingsConfig.playAdsAfterTime);
            }
            if (renderSettingsConfig.loadVideoTimeout != null) {
                adsRenderingSettings.setLoadVideoTimeout(renderSettingsConfig.loadVideoTimeout);
            }
            if (renderSettingsConfig.bitrate != null) {
                adsRenderingSettings.setBitrateKbps(renderSettingsConfig.bitrate);
            }
        }


        adsLoader.addAdErrorListener(adsLoaderErrorListener);
        adsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                // The manager is initialised with the rendering settings captured above. The
                // loader's error listener is then swapped for this controller's manager listeners,
                // and script is told that loading finished.
                adsManager = adsManagerLoadedEvent.getAdsManager();
                adsManager.init(adsRenderingSettings);
                adsLoader.removeAdErrorListener(adsLoaderErrorListener);
                adsManager.addAdErrorListener(ImaController.this);
                adsManager.addAdEventListener(ImaController.this);
                imaAdsLoaderBridge.onAdsLoaderLoaded();
            }
        });
        return adsLoader;
    }

    private void addEventListeners() {
        player.addEventListener(PlayerEventTypes.VOLUMECHANGE, volumeListener);
        player.addEventListener(PlayerEventTypes.TIMEUPDATE, timeUpdateListener);
        player.addEventListener(PlayerEventTypes.PRESENTATIONMODECHANGE, presentationModeListener);
    }

    public void requestAds(String adConfig, String renderingSettings) {
        ImaRenderingSettingsConfig renderSettingsConfig = null;
        AdConfig config = null;

        // A parse failure in either string is swallowed. If adConfig fails, config stays null and
        // an error is reported below. If only renderingSettings fails, the request still proceeds
        // with default rendering settings.
        try {
            config = JsonUtil.fromJson(adConfig, AdConfig.class);
            renderSettingsConfig = JsonUtil.fromJson(renderingSettings, ImaRenderingSettingsConfig.class);
        }
        catch (Exception ignored) {}

        if (config != null) {
            AdsRequest adsRequest = createAdsRequest(config);

            // The display container must exist before createAdsLoader, which passes it to the SDK.
            createAdDisplayContainer();

            adsLoader = createAdsLoader(adDisplayContainer, renderSettingsConfig);
            adsLoader.requestAds(adsRequest);
        } else {
            // An unparsable ad config produces a LOAD error with FAILED_TO_REQUEST_ADS, sent to
            // the loader's script handler as if the SDK had raised it.
            imaAdsLoaderBridge.onAdError(
                    new AdError(
                            AdError.AdErrorType.LOAD,
                            AdError.AdErrorCode.FAILED_TO_REQUEST_ADS,
                            "adLoadError"
                    )
            );
        }
    }

    private AdsRequest createAdsRequest(AdConfig adConfig) {
        AdsRequest adsRequest = imaSdkFactory.createAdsRequest();

        // An ad tag URL takes precedence over an inline ads response. If both are null,
        // requireNonNull throws a NullPointerException with the given message.
        if (adConfig.getAdTagUrl() != null) {
            adsRequest.setAdTagUrl(adConfig.getAdTagUrl());
        }
        else {
            Objects.requireNonNull(adConfig.getAdsResponse(), "Both the adTagUrl and the AdsResponse of the IMA Request are null");
            adsRequest.setAdsResponse(adConfig.getAdsResponse());
        }

        adsRequest.setContentProgressProvider(new com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider() {
            // No content progress is reported while an ad is shown or the content duration is unknown
            @Override
            public VideoProgressUpdate getContentProgress() {
                if (isAdDisplayed || player == null || player.getDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }

                // Both values are converted to milliseconds. For example, currentTime 12.5 and a
                // duration of 60 give (12500, 60000).
                return new VideoProgressUpdate((long)(currentTime * 1000), (long)(player.getDuration() * 1000));
            }
        });

        return adsRequest;
    }

    public void setVolume(Float volume) {
        player.setVolume(volume);
    }


}
