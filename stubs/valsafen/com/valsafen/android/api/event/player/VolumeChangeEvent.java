// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.api.event.player;

import com.valsafen.android.api.event.EventType;

public final class VolumeChangeEvent extends PlayerEvent<VolumeChangeEvent> {
    private final double volume;
    private final boolean muted;

    public VolumeChangeEvent(EventType<VolumeChangeEvent> type, double currentTime, double volume, boolean muted) {
        super(type, currentTime);
        this.volume = volume;
        this.muted = muted;
    }

    /** 0 while muted. */
    public double getVolume() { return muted ? 0 : volume; }

    public boolean isMuted() { return muted; }
}
