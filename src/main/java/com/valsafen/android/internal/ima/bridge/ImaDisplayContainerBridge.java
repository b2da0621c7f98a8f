/*
 * Script-facing control of the ad UI view. Each method posts to the main thread and calls
 * ImaController to attach, detach or release that view.
 */
package com.valsafen.android.internal.ima.bridge;

import android.webkit.JavascriptInterface;

import com.valsafen.android.internal.ima.ImaController;
import com.valsafen.android.internal.utils.ThreadUtil;

public class ImaDisplayContainerBridge {

    public static final String IMA_DISPLAY_CONTAINER_BRIDGE = "imaDisplayContainerBridge";

    private final ImaController imaController;

    public ImaDisplayContainerBridge(ImaController imaController) {
        this.imaController = imaController;
    }

    @JavascriptInterface
    public void destroy() {
        ThreadUtil.postToMainThread(new Runnable() {
            @Override
            public void run() {
                imaController.releaseAdResources();
            }
        });
    }

    @JavascriptInterface
    public void hide() {
        ThreadUtil.postToMainThread(new Runnable() {
            @Override
            public void run() {
                imaController.hide();
            }
        });
    }

    @JavascriptInterface
    public void initialize() {}

    @JavascriptInterface
    public void show() {
        ThreadUtil.postToMainThread(new Runnable() {
            @Override
            public void run() {
                imaController.show();
            }
        });
    }
}
