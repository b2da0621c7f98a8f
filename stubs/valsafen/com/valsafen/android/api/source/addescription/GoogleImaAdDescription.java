// Stand-in for the valsafen video player SDK (not served by any registry; see README): configuration values only.
package com.valsafen.android.api.source.addescription;

/** An IMA ad schedule: the VAST/VMAP tag URL. */
public final class GoogleImaAdDescription implements AdDescription {
    public final String tagUrl;

    private GoogleImaAdDescription(String tagUrl) { this.tagUrl = tagUrl; }

    public static final class Builder {
        private final String tagUrl;

        private Builder(String tagUrl) { this.tagUrl = tagUrl; }

        public static Builder googleImaAdDescription(String tagUrl) { return new Builder(tagUrl); }
        public GoogleImaAdDescription build() { return new GoogleImaAdDescription(tagUrl); }
    }
}
