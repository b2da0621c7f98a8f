/*
 * Holds ad request settings such as tag URL, autoplay, muted playback and slot sizes; only the tag
 * URL and response have getters.
 */
package com.valsafen.android.internal.ads;

public class AdConfig {
    private String adTagUrl;
    /**
     * Boxed types let each flag and size stay null when unset.
     */
    private Boolean adWillAutoPlay;
    private Boolean adWillPlayMuted;
    private String adsResponse;
    private Integer linearAdSlotHeight;
    private Integer linearAdSlotWidth;
    private Integer nonLinearAdSlotHeight;
    private Integer nonLinearAdSlotWidth;

    public String getAdTagUrl() {
        return this.adTagUrl;
    }

    public String getAdsResponse() {
        return this.adsResponse;
    }
}
