// Stand-in for the valsafen video player SDK (not served by any registry; see README): configuration values only.
package com.valsafen.android.api.source;

import com.valsafen.android.api.source.drm.preintegration.VudrmDRMConfiguration;

/** One stream URL with its type and DRM. */
public final class TypedSource {
    public final String src;
    public final SourceType type;
    public final VudrmDRMConfiguration drm;

    private TypedSource(Builder b) {
        src = b.src;
        type = b.type;
        drm = b.drm;
    }

    public static final class Builder {
        private final String src;
        private SourceType type;
        private VudrmDRMConfiguration drm;

        private Builder(String src) { this.src = src; }

        public static Builder typedSource(String src) { return new Builder(src); }
        public Builder type(SourceType type) { this.type = type; return this; }
        public Builder drm(VudrmDRMConfiguration drm) { this.drm = drm; return this; }
        public TypedSource build() { return new TypedSource(this); }
    }
}
