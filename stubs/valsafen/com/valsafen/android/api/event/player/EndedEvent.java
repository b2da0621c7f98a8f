// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.api.event.player;

import com.valsafen.android.api.event.EventType;

public final class EndedEvent extends PlayerEvent<EndedEvent> {
    public EndedEvent(EventType<EndedEvent> type, double currentTime) { super(type, currentTime); }
}
