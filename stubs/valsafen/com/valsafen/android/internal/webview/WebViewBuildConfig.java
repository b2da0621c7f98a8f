// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.internal.webview;

public final class WebViewBuildConfig {
    private WebViewBuildConfig() {}

    /** The custom (Crosswalk) web view is not part of this build. */
    public static final boolean XWALK_IN_BUILD = false;
}
