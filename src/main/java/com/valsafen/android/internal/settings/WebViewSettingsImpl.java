package com.valsafen.android.internal.settings;

import com.valsafen.android.api.settings.WebViewSettings;
import com.valsafen.android.internal.webview.WebViewBuildConfig;

public class WebViewSettingsImpl implements WebViewSettings {
    private boolean useCustomWebView = false;

    @Override
    public void forceCustomWebView(boolean forceCustom) {
        // Stored as given even without the custom WebView in the build; the getter then reports
        // false.
        useCustomWebView = forceCustom;
    }

    @Override
    public boolean isCustomWebViewForced() {
        // Only honoured when the custom WebView is part of the build
        return WebViewBuildConfig.XWALK_IN_BUILD && useCustomWebView;
    }
}
