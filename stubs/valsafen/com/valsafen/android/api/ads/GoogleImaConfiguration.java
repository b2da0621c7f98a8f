// Stand-in for the valsafen video player SDK (not served by any registry; see README): configuration values only.
package com.valsafen.android.api.ads;

public final class GoogleImaConfiguration {
    public final boolean useNativeIma;

    private GoogleImaConfiguration(boolean useNativeIma) { this.useNativeIma = useNativeIma; }

    public static final class Builder {
        private boolean useNativeIma;

        public Builder useNativeIma(boolean useNativeIma) { this.useNativeIma = useNativeIma; return this; }
        public GoogleImaConfiguration build() { return new GoogleImaConfiguration(useNativeIma); }
    }
}
