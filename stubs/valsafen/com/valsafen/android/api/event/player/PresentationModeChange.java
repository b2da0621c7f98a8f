// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.api.event.player;

import com.valsafen.android.api.event.EventType;

public final class PresentationModeChange extends PlayerEvent<PresentationModeChange> {
    public PresentationModeChange(EventType<PresentationModeChange> type, double currentTime) { super(type, currentTime); }
}
