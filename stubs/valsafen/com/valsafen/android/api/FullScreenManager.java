// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.api;

import android.app.Activity;
import android.content.Intent;

import com.valsafen.android.api.event.player.PlayerEventTypes;
import com.valsafen.android.api.event.player.PresentationModeChange;
import com.valsafen.android.api.fullscreen.FullScreenActivity;
import com.valsafen.android.api.fullscreen.FullScreenChangeListener;

import java.util.ArrayList;
import java.util.List;

/** Moves a view into the fullscreen activity it was given and back. */
public class FullScreenManager {
    /** The view the next fullscreen activity shows. */
    private static ValsaFenView pendingView;

    private final Activity activity;
    private final ValsaFenView view;
    private final List<FullScreenChangeListener> listeners = new ArrayList<>();
    private Class<? extends Activity> fullscreenActivity = FullScreenActivity.class;
    private Activity openActivity;
    private boolean fullScreen;

    FullScreenManager(Activity activity, ValsaFenView view) {
        this.activity = activity;
        this.view = view;
    }

    public void setFullscreenActivity(Class<? extends Activity> activityClass) { fullscreenActivity = activityClass; }

    public void addFullScreenChangeListener(FullScreenChangeListener listener) { listeners.add(listener); }

    public boolean isFullScreen() { return fullScreen; }

    public void requestFullScreen() {
        if (fullScreen) return;
        fullScreen = true;
        pendingView = view;
        activity.startActivity(new Intent(activity, fullscreenActivity));
        changed();
    }

    public void exitFullScreen() {
        if (!fullScreen) return;
        fullScreen = false;
        if (openActivity != null) openActivity.finish();
        changed();
    }

    /** Called by the fullscreen activity: hands it the view that asked for fullscreen. */
    public static ValsaFenView attach(Activity fullScreenActivity) {
        ValsaFenView view = pendingView;
        pendingView = null;
        if (view != null) view.getFullScreenManager().openActivity = fullScreenActivity;
        return view;
    }

    /** Called when the fullscreen activity goes away. */
    public void detached() {
        openActivity = null;
        exitFullScreen();
    }

    private void changed() {
        view.getPlayer().dispatch(PlayerEventTypes.PRESENTATIONMODECHANGE,
                new PresentationModeChange(PlayerEventTypes.PRESENTATIONMODECHANGE, view.getPlayer().getCurrentTime()));
        for (FullScreenChangeListener listener : new ArrayList<>(listeners)) {
            if (fullScreen) listener.onEnterFullScreen(); else listener.onExitFullScreen();
        }
    }

}
