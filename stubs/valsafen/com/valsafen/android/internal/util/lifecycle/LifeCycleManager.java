// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.internal.util.lifecycle;

import java.util.ArrayList;
import java.util.List;

/** Tells its listeners when the player's activity pauses and resumes. */
public final class LifeCycleManager {
    private static final LifeCycleManager INSTANCE = new LifeCycleManager();
    private final List<LifeCycleListener> listeners = new ArrayList<>();

    public static LifeCycleManager getInstance() { return INSTANCE; }

    public void addListener(LifeCycleListener listener) { listeners.add(listener); }

    public void removeListener(LifeCycleListener listener) { listeners.remove(listener); }

    public void onPause() {
        for (LifeCycleListener listener : new ArrayList<>(listeners)) listener.onTPVActivityPause();
    }

    public void onResume() {
        for (LifeCycleListener listener : new ArrayList<>(listeners)) listener.onTPVActivityResume();
    }
}
