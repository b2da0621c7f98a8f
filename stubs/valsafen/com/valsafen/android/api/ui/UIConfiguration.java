// Stand-in for the valsafen video player SDK (not served by any registry; see README): configuration values only.
package com.valsafen.android.api.ui;

public final class UIConfiguration {
    public final String language;

    private UIConfiguration(String language) { this.language = language; }

    public static final class Builder {
        private String language = "en";

        public Builder language(String language) { this.language = language; return this; }
        public UIConfiguration build() { return new UIConfiguration(language); }
    }
}
