// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.api.event.player;

import com.valsafen.android.api.event.EventType;

public final class TimeUpdateEvent extends PlayerEvent<TimeUpdateEvent> {
    public TimeUpdateEvent(EventType<TimeUpdateEvent> type, double currentTime) { super(type, currentTime); }
}
