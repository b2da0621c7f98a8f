// Stand-in for the YouTube Android Player API (not served by any registry; see README).
package com.google.android.youtube.player;

/**
 * This stub has only two results, unlike the YouTube Android Player API, whose enum also has
 * SERVICE_DISABLED, SERVICE_VERSION_UPDATE_REQUIRED and more.
 */
public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING
}
