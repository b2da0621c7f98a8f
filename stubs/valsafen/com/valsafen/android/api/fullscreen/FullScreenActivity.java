// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.api.fullscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.valsafen.android.api.FullScreenManager;
import com.valsafen.android.api.ValsaFenView;

/** Shows the view that asked for fullscreen; puts it back where it was when it closes. */
public class FullScreenActivity extends Activity {
    private ValsaFenView valsaFenView;
    private ViewGroup originalParent;
    private int originalIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        valsaFenView = FullScreenManager.attach(this);
        if (valsaFenView == null) return;
        originalParent = (ViewGroup) valsaFenView.getParent();
        if (originalParent != null) {
            originalIndex = originalParent.indexOfChild(valsaFenView);
            originalParent.removeView(valsaFenView);
        }
        setContentView(valsaFenView);
    }

    @Override
    protected void onDestroy() {
        if (valsaFenView != null) {
            ((ViewGroup) valsaFenView.getParent()).removeView(valsaFenView);
            if (originalParent != null) originalParent.addView(valsaFenView, originalIndex);
            valsaFenView.getFullScreenManager().detached();
        }
        super.onDestroy();
    }

    public ValsaFenView getValsaFenView() { return valsaFenView; }
}
