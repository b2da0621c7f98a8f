// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.api.settings;

public interface WebViewSettings {
    void forceCustomWebView(boolean forceCustom);

    boolean isCustomWebViewForced();
}
