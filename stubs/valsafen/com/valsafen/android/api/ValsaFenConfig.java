// Stand-in for the valsafen video player SDK (not served by any registry; see README): configuration values only.
package com.valsafen.android.api;

import com.valsafen.android.api.ads.AdsConfiguration;
import com.valsafen.android.api.cast.CastStrategy;
import com.valsafen.android.api.ui.UIConfiguration;

import java.util.Arrays;
import java.util.List;

/** How a player view is set up: skin scripts and styles, cast, ads and UI. */
public final class ValsaFenConfig {
    public final boolean chromeless;
    public final CastStrategy castStrategy;
    public final AdsConfiguration ads;
    public final UIConfiguration ui;
    public final List<String> jsPathsPre;
    public final List<String> jsPaths;
    public final List<String> cssPaths;

    private ValsaFenConfig(Builder b) {
        chromeless = b.chromeless;
        castStrategy = b.castStrategy;
        ads = b.ads;
        ui = b.ui;
        jsPathsPre = b.jsPathsPre;
        jsPaths = b.jsPaths;
        cssPaths = b.cssPaths;
    }

    public static final class Builder {
        private boolean chromeless;
        private CastStrategy castStrategy = CastStrategy.AUTO;
        private AdsConfiguration ads;
        private UIConfiguration ui;
        private List<String> jsPathsPre = List.of();
        private List<String> jsPaths = List.of();
        private List<String> cssPaths = List.of();

        public Builder chromeless(boolean chromeless) { this.chromeless = chromeless; return this; }
        public Builder castStrategy(CastStrategy strategy) { this.castStrategy = strategy; return this; }
        public Builder ads(AdsConfiguration ads) { this.ads = ads; return this; }
        public Builder ui(UIConfiguration ui) { this.ui = ui; return this; }
        public Builder jsPathsPre(String... paths) { this.jsPathsPre = present(paths); return this; }
        public Builder jsPaths(String... paths) { this.jsPaths = present(paths); return this; }
        public Builder cssPaths(String... paths) { this.cssPaths = present(paths); return this; }
        public ValsaFenConfig build() { return new ValsaFenConfig(this); }

        /** A null array or null entries stand for no path. */
        private static List<String> present(String[] paths) {
            if (paths == null) return List.of();
            return Arrays.stream(paths).filter(p -> p != null).toList();
        }
    }
}
