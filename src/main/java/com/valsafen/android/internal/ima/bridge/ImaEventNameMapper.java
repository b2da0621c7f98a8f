/*
 * Translates SDK ad event type names, plus the synthetic AD_CAN_PLAY, into the event names the
 * script side expects. Names must match exactly, including case. Several names change form rather
 * than just case, such as CLICKED to "click" and SKIPPED to "skip".
 */
package com.valsafen.android.internal.ima.bridge;

public class ImaEventNameMapper {

    public static String toJsEventName(String eventName) {
        switch (eventName) {
            case "ALL_ADS_COMPLETED":
                return "allAdsCompleted";
            case "CLICKED":
                return "click";
            case "COMPLETED":
                return "complete";
            case "CONTENT_PAUSE_REQUESTED":
                return "contentPauseRequested";
            case "CONTENT_RESUME_REQUESTED":
                return "contentResumeRequested";
            case "AD_CAN_PLAY":
                return "adCanPlay";
            case "AD_PROGRESS":
                return "adProgress";
            case "AD_BUFFERING":
                return "adBuffering";
            case "AD_BREAK_READY":
                return "adBreakReady";
            case "FIRST_QUARTILE":
                return "firstQuartile";
            case "LOADED":
                return "loaded";
            case "LOG":
                return "log";
            case "SKIPPABLE_STATE_CHANGED":
                return "skippableStateChanged";
            case "SKIPPED":
                return "skip";
            case "STARTED":
                return "start";
            case "MIDPOINT":
                return "midpoint";
            case "THIRD_QUARTILE":
                return "thirdQuartile";
            case "PAUSED":
                return "pause";
            case "RESUMED":
                return "resume";
            case "VOLUME_CHANGED":
                return "volumeChange";
            case "VOLUME_MUTED":
                return "mute";
            case "DURATION_CHANGE":
                return "durationChange";
            default:
                // Any other name returns null, and ImaAdManagerBridge then sends no mapped event
                // for it. A null argument throws, because switch on a String dereferences it.
                return null;
        }
    }
}
