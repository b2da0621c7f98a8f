// Stand-in for the Adobe Media tracker (not served by the package registry): records each call in order.
package com.adobe.marketing.mobile;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records each call in order as a Tracked entry with its name, value and context, where Adobe's
 * tracker sends them to its media service.
 */
public class MediaTracker {

    /** One tracked call: its name (an event's name for trackEvent), the value or info it carried, and its context. */
    public static final class Tracked {
        public final String name;
        public final Object value;
        public final Map<String, String> context;

        Tracked(String name, Object value, Map<String, String> context) {
            this.name = name;
            this.value = value;
            this.context = context;
        }
    }

    private final List<Tracked> tracked = new CopyOnWriteArrayList<>();

    MediaTracker() {
    }

    public List<Tracked> getTracked() {
        return tracked;
    }

    public void trackSessionStart(Map<String, Object> mediaInfo, Map<String, String> contextData) {
        tracked.add(new Tracked("sessionStart", mediaInfo, contextData));
    }

    public void trackPlay() {
        tracked.add(new Tracked("play", null, null));
    }

    public void trackPause() {
        tracked.add(new Tracked("pause", null, null));
    }

    public void trackComplete() {
        tracked.add(new Tracked("complete", null, null));
    }

    public void trackSessionEnd() {
        tracked.add(new Tracked("sessionEnd", null, null));
    }

    public void updateCurrentPlayhead(double time) {
        tracked.add(new Tracked("playhead", time, null));
    }

    public void trackError(String errorId) {
        tracked.add(new Tracked("error", errorId, null));
    }

    public void trackEvent(Media.Event event, Map<String, Object> info, Map<String, String> data) {
        tracked.add(new Tracked(event.name(), info, data));
    }
}
