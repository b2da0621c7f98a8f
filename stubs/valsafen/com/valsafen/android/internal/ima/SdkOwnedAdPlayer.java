// Stand-in for the SDK-owned ad player that IMA 3.40 no longer creates (createSdkOwnedPlayer was removed):
// an ad renderer, not rebuilt; it plays nothing and reports no progress.
package com.valsafen.android.internal.ima;

import android.content.Context;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

/** The ad player of an ad container. */
public class SdkOwnedAdPlayer implements VideoAdPlayer {
    private final List<VideoAdPlayerCallback> callbacks = new ArrayList<>();

    public static VideoAdPlayer create(Context context, ViewGroup container) { return new SdkOwnedAdPlayer(); }

    @Override public void loadAd(AdMediaInfo info, AdPodInfo podInfo) {}

    @Override public void playAd(AdMediaInfo info) {
        for (VideoAdPlayerCallback callback : new ArrayList<>(callbacks)) callback.onPlay(info);
    }

    @Override public void pauseAd(AdMediaInfo info) {
        for (VideoAdPlayerCallback callback : new ArrayList<>(callbacks)) callback.onPause(info);
    }

    @Override public void stopAd(AdMediaInfo info) {}

    @Override public void release() { callbacks.clear(); }

    @Override public void addCallback(VideoAdPlayerCallback callback) { callbacks.add(callback); }

    @Override public void removeCallback(VideoAdPlayerCallback callback) { callbacks.remove(callback); }

    @Override public VideoProgressUpdate getAdProgress() { return VideoProgressUpdate.VIDEO_TIME_NOT_READY; }

    @Override public int getVolume() { return 100; }
}
