// Stand-in for the valsafen video player SDK (not served by any registry; see README): the player
// keeps its state and fires the events its calls imply; no media is decoded.
package com.valsafen.android.internal.player;

import com.valsafen.android.api.RequestCallback;
import com.valsafen.android.api.ValsaFenDestroyedException;
import com.valsafen.android.api.ValsaFenView;
import com.valsafen.android.api.event.EventListener;
import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.player.BasicEvent;
import com.valsafen.android.api.event.player.EndedEvent;
import com.valsafen.android.api.event.player.PlayerEventTypes;
import com.valsafen.android.api.event.player.TimeUpdateEvent;
import com.valsafen.android.api.event.player.VolumeChangeEvent;
import com.valsafen.android.api.source.SourceDescription;
import com.valsafen.android.internal.util.JavaScript;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The player of a {@link ValsaFenView}. Times are in seconds. */
public class InternalPlayer {
    private final ValsaFenView view;
    private final JavaScript javaScript = new JavaScript(this);
    private final Map<EventType<?>, List<EventListener<?>>> listeners = new HashMap<>();
    private SourceDescription source;
    private boolean autoplay;
    private boolean paused = true;
    private boolean muted;
    private boolean destroyed;
    private double volume = 1;
    private double currentTime;
    private double duration = Double.NaN;

    public InternalPlayer(ValsaFenView view) { this.view = view; }

    public JavaScript getJavaScript() { return javaScript; }

    public <E> void addEventListener(EventType<E> type, EventListener<? super E> listener) {
        alive();
        listeners.computeIfAbsent(type, t -> new ArrayList<>()).add(listener);
    }

    public <E> void removeEventListener(EventType<E> type, EventListener<? super E> listener) {
        alive();
        List<EventListener<?>> list = listeners.get(type);
        if (list != null) list.remove(listener);
    }

    /** Hands an event to the listeners of its type. */
    @SuppressWarnings("unchecked")
    public <E> void dispatch(EventType<E> type, E event) {
        List<EventListener<?>> list = listeners.get(type);
        if (list == null) return;
        for (EventListener<?> listener : new ArrayList<>(list)) ((EventListener<E>) listener).handleEvent(event);
    }

    public void setAutoplay(boolean autoplay) { this.autoplay = autoplay; }

    public boolean isAutoplay() { return autoplay; }

    public SourceDescription getSource() { return source; }

    /** A new source starts paused at 0 with an unknown duration; with autoplay it plays. */
    public void setSource(SourceDescription source) {
        alive();
        this.source = source;
        paused = true;
        currentTime = 0;
        duration = Double.NaN;
        view.onSourceChanged(source);
        dispatch(PlayerEventTypes.SOURCECHANGE, new BasicEvent(PlayerEventTypes.SOURCECHANGE, 0));
        if (autoplay) play();
    }

    public void play() {
        alive();
        if (source == null || !paused) return;
        paused = false;
        dispatch(PlayerEventTypes.PLAY, new BasicEvent(PlayerEventTypes.PLAY, currentTime));
    }

    public void pause() {
        alive();
        if (paused) return;
        paused = true;
        dispatch(PlayerEventTypes.PAUSE, new BasicEvent(PlayerEventTypes.PAUSE, currentTime));
    }

    /** Pauses and rewinds. */
    public void stop() {
        pause();
        setCurrentTime(0);
    }

    public boolean isPaused() { return paused; }

    public double getCurrentTime() { return currentTime; }

    /** Reaching the duration ends playback. */
    public void setCurrentTime(double time) {
        alive();
        currentTime = time;
        dispatch(PlayerEventTypes.TIMEUPDATE, new TimeUpdateEvent(PlayerEventTypes.TIMEUPDATE, time));
        if (duration > 0 && time >= duration) {
            paused = true;
            dispatch(PlayerEventTypes.ENDED, new EndedEvent(PlayerEventTypes.ENDED, time));
        }
    }

    public double getDuration() { return duration; }

    /** The renderer reports the duration of the loaded source. */
    public void setDuration(double duration) {
        this.duration = duration;
        dispatch(PlayerEventTypes.DURATIONCHANGE, new BasicEvent(PlayerEventTypes.DURATIONCHANGE, currentTime));
    }

    public boolean isMuted() { return muted; }

    public void setMuted(boolean muted, RequestCallback<Void> callback) {
        alive();
        this.muted = muted;
        volumeChanged();
        if (callback != null) callback.handleResult(null);
    }

    public double getVolume() { return volume; }

    public void setVolume(Float volume) {
        alive();
        this.volume = volume;
        volumeChanged();
    }

    /** After this every call throws {@link ValsaFenDestroyedException}. */
    public void destroy() {
        destroyed = true;
        listeners.clear();
    }

    private void volumeChanged() {
        dispatch(PlayerEventTypes.VOLUMECHANGE, new VolumeChangeEvent(PlayerEventTypes.VOLUMECHANGE, currentTime, volume, muted));
    }

    private void alive() {
        if (destroyed) throw new ValsaFenDestroyedException();
    }
}
