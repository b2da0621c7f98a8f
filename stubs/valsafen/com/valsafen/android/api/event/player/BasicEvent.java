// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.api.event.player;

import com.valsafen.android.api.event.EventType;

/** Events that carry nothing but their type and position: play, pause, duration and source changes, ad begin and end. */
public final class BasicEvent extends PlayerEvent<BasicEvent> {
    public BasicEvent(EventType<BasicEvent> type, double currentTime) { super(type, currentTime); }
}
