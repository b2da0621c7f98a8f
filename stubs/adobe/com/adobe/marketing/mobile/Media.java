// Stand-in for the Adobe Media extension (not served by the package registry): media, ad-break and ad objects,
// and trackers that record what was tracked.
package com.adobe.marketing.mobile;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds media, ad-break and ad info maps and hands out trackers that, unlike Adobe's, send
 * nothing; every tracker stays in one shared list for the life of the process.
 */
public final class Media {

    public enum MediaType { Audio, Video }

    public enum Event { AdBreakStart, AdBreakComplete, AdStart, AdComplete, SeekComplete }

    private static final List<MediaTracker> trackers = new CopyOnWriteArrayList<>();

    private Media() {
    }

    /** Every tracker created, oldest first, so a run can read what each one tracked. */
    public static List<MediaTracker> getTrackers() {
        return trackers;
    }

    public static MediaTracker createTracker() {
        MediaTracker tracker = new MediaTracker();
        trackers.add(tracker);
        return tracker;
    }

    /** Length in seconds; streamType such as "vod", "aod" or "live". */
    public static HashMap<String, Object> createMediaObject(String name, String id, double length, String streamType, MediaType mediaType) {
        HashMap<String, Object> media = new HashMap<>();
        media.put("media.name", name);
        media.put("media.id", id);
        media.put("media.length", length);
        media.put("media.streamType", streamType);
        media.put("media.type", mediaType.name().toLowerCase());
        return media;
    }

    public static HashMap<String, Object> createAdBreakObject(String name, long position, double startTime) {
        HashMap<String, Object> adBreak = new HashMap<>();
        adBreak.put("adbreak.name", name);
        adBreak.put("adbreak.position", position);
        adBreak.put("adbreak.startTime", startTime);
        return adBreak;
    }

    public static HashMap<String, Object> createAdObject(String name, String id, long position, double length) {
        HashMap<String, Object> ad = new HashMap<>();
        ad.put("ad.name", name);
        ad.put("ad.id", id);
        ad.put("ad.position", position);
        ad.put("ad.length", length);
        return ad;
    }
}
