// Stand-in for the valsafen video player SDK (not served by any registry; see README): the view holding
// a player; the web renderer is not rebuilt.
package com.valsafen.android.api;

import android.app.Activity;
import android.widget.FrameLayout;

import com.valsafen.android.api.source.SourceDescription;
import com.valsafen.android.api.source.addescription.GoogleImaAdDescription;
import com.valsafen.android.internal.ima.ImaController;
import com.valsafen.android.internal.player.InternalPlayer;
import com.valsafen.android.internal.util.json.JsonUtil;
import com.valsafen.android.internal.util.lifecycle.LifeCycleManager;

import java.util.Collections;

/** A view group holding one player, set up by a {@link ValsaFenConfig}. */
public class ValsaFenView extends FrameLayout {
    private final ValsaFenConfig config;
    private final InternalPlayer player;
    private final FullScreenManager fullScreenManager;
    private ImaController imaController;

    public ValsaFenView(Activity activity, ValsaFenConfig config) {
        super(activity);
        this.config = config;
        this.player = new InternalPlayer(this);
        this.fullScreenManager = new FullScreenManager(activity, this);
    }

    public InternalPlayer getPlayer() { return player; }

    public FullScreenManager getFullScreenManager() { return fullScreenManager; }

    public ValsaFenConfig getConfig() { return config; }

    /** The native IMA integration, once a source with a Google IMA ad description was set; else null. */
    public ImaController getImaController() { return imaController; }

    public void onPause() { LifeCycleManager.getInstance().onPause(); }

    public void onResume() { LifeCycleManager.getInstance().onResume(); }

    public void onDestroy() {
        if (imaController != null) {
            imaController.destroy();
            imaController = null;
        }
        player.destroy();
    }

    /**
     * Native IMA is set up for sources with Google IMA ads when the ads configuration asks for it,
     * and asked for the source's ads, as the player's script does.
     */
    public void onSourceChanged(SourceDescription source) {
        boolean nativeIma = config.ads != null && config.ads.googleIma != null && config.ads.googleIma.useNativeIma;
        if (nativeIma && source.ads instanceof GoogleImaAdDescription) {
            if (imaController == null) imaController = new ImaController(player, this);
            String tagUrl = ((GoogleImaAdDescription) source.ads).tagUrl;
            imaController.requestAds(JsonUtil.toJson(Collections.singletonMap("adTagUrl", tagUrl)), null);
        }
    }
}
