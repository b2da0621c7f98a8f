// Stand-in for the valsafen video player SDK (not served by any registry; see README): configuration values only.
package com.valsafen.android.api.source;

import com.valsafen.android.api.source.addescription.AdDescription;

import java.util.List;

/** What a player plays: the sources in order of preference, the ads and the poster. */
public final class SourceDescription {
    public final List<TypedSource> sources;
    public final AdDescription ads;
    public final String poster;

    private SourceDescription(Builder b) {
        sources = b.sources;
        ads = b.ads;
        poster = b.poster;
    }

    public static final class Builder {
        private final List<TypedSource> sources;
        private AdDescription ads;
        private String poster;

        private Builder(List<TypedSource> sources) { this.sources = sources; }

        public static Builder sourceDescription(TypedSource... sources) { return new Builder(List.of(sources)); }
        public Builder ads(AdDescription ads) { this.ads = ads; return this; }
        public Builder poster(String poster) { this.poster = poster; return this; }
        public SourceDescription build() { return new SourceDescription(this); }
    }
}
