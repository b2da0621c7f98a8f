// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.api.fullscreen;

public interface FullScreenChangeListener {
    void onEnterFullScreen();

    void onExitFullScreen();
}
