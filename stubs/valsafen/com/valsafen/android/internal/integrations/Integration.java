// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.internal.integrations;

/** A part plugged into the player (ads, analytics). */
public interface Integration {
    void destroy();

    void reset();

    boolean isEnabled();

    void setup();

    boolean shouldResumeAfterBackground();

    boolean isSourceChangeDependent();
}
