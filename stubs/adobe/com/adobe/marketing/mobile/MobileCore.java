// Stand-in for the Adobe mobile SDK's core (the SDK is not served; see README).
// Records every tracked state and action in memory so a run can read them back.
package com.adobe.marketing.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every trackState and trackAction call in memory as a Hit, where Adobe's MobileCore sends
 * them on; trackedHits gives a snapshot.
 */
public class MobileCore {

    /** One tracked hit: type "state" or "action", its name and context data. */
    public static final class Hit {
        public final String type;
        public final String name;
        public final Map<String, String> contextData;

        Hit(String type, String name, Map<String, String> contextData) {
            this.type = type;
            this.name = name;
            this.contextData = contextData == null ? Collections.emptyMap() : new HashMap<>(contextData);
        }
    }

    private static final List<Hit> hits = Collections.synchronizedList(new ArrayList<>());

    public static void trackState(String state, Map<String, String> contextData) {
        hits.add(new Hit("state", state, contextData));
    }

    public static void trackAction(String action, Map<String, String> contextData) {
        hits.add(new Hit("action", action, contextData));
    }

    /** The hits tracked so far in this process, oldest first. */
    public static List<Hit> trackedHits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }
}
