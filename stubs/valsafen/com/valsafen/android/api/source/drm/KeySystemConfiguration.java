// Stand-in for the valsafen video player SDK (not served by any registry; see README): configuration values only.
package com.valsafen.android.api.source.drm;

public final class KeySystemConfiguration {
    public final String licenseUrl;

    public KeySystemConfiguration(String licenseUrl) { this.licenseUrl = licenseUrl; }
}
