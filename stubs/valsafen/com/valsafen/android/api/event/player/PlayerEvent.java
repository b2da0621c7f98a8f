// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.api.event.player;

import com.valsafen.android.api.event.EventType;

/** An event of the player, with the playback position (seconds) when it happened. */
public abstract class PlayerEvent<E extends PlayerEvent<E>> {
    private final EventType<E> type;
    private final double currentTime;

    protected PlayerEvent(EventType<E> type, double currentTime) {
        this.type = type;
        this.currentTime = currentTime;
    }

    public EventType<E> getType() { return type; }

    public double getCurrentTime() { return currentTime; }
}
