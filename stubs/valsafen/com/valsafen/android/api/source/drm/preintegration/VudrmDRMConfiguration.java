// Stand-in for the valsafen video player SDK (not served by any registry; see README): configuration values only.
package com.valsafen.android.api.source.drm.preintegration;

import com.valsafen.android.api.source.drm.KeySystemConfiguration;

/** DRM for a source: the token and the license servers per key system. */
public final class VudrmDRMConfiguration {
    public final String token;
    public final KeySystemConfiguration widevine;
    public final KeySystemConfiguration playready;

    private VudrmDRMConfiguration(Builder b) {
        token = b.token;
        widevine = b.widevine;
        playready = b.playready;
    }

    public static final class Builder {
        private final String token;
        private KeySystemConfiguration widevine;
        private KeySystemConfiguration playready;

        private Builder(String token) { this.token = token; }

        public static Builder vudrmDrm(String token) { return new Builder(token); }
        public Builder widevine(KeySystemConfiguration config) { this.widevine = config; return this; }
        public Builder playready(KeySystemConfiguration config) { this.playready = config; return this; }
        public VudrmDRMConfiguration build() { return new VudrmDRMConfiguration(this); }
    }
}
