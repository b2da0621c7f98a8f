// Stand-in for the valsafen video player SDK (not served by any registry; see README): configuration values only.
package com.valsafen.android.api.ads;

public final class AdsConfiguration {
    public final GoogleImaConfiguration googleIma;

    private AdsConfiguration(GoogleImaConfiguration googleIma) { this.googleIma = googleIma; }

    public static final class Builder {
        private GoogleImaConfiguration googleIma;

        public Builder googleImaConfiguration(GoogleImaConfiguration config) { this.googleIma = config; return this; }
        public AdsConfiguration build() { return new AdsConfiguration(googleIma); }
    }
}
