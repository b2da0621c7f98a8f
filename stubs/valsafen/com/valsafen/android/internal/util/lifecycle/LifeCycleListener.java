// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.internal.util.lifecycle;

public interface LifeCycleListener {
    void onTPVActivityPause();

    void onTPVActivityResume();
}
