// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.api.event.player;

import com.valsafen.android.api.event.EventType;

public final class PlayerEventTypes {
    private PlayerEventTypes() {}

    public static final EventType<BasicEvent> PLAY = new EventType<>("play");
    public static final EventType<BasicEvent> PAUSE = new EventType<>("pause");
    public static final EventType<EndedEvent> ENDED = new EventType<>("ended");
    public static final EventType<TimeUpdateEvent> TIMEUPDATE = new EventType<>("timeupdate");
    public static final EventType<VolumeChangeEvent> VOLUMECHANGE = new EventType<>("volumechange");
    public static final EventType<BasicEvent> DURATIONCHANGE = new EventType<>("durationchange");
    public static final EventType<BasicEvent> SOURCECHANGE = new EventType<>("sourcechange");
    public static final EventType<PresentationModeChange> PRESENTATIONMODECHANGE = new EventType<>("presentationmodechange");
    public static final EventType<BasicEvent> AD_BEGIN = new EventType<>("adbegin");
    public static final EventType<BasicEvent> AD_END = new EventType<>("adend");
}
