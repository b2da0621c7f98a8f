// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.internal.source.ads;

import com.google.ads.interactivemedia.v3.api.Ad;

/** The fields of an IMA ad the player's script reads (JSON). */
public class SerializableAd {
    public final String adId;
    public final String title;
    public final double duration;
    public final boolean skippable;

    public SerializableAd(Ad ad) {
        adId = ad.getAdId();
        title = ad.getTitle();
        duration = ad.getDuration();
        skippable = ad.isSkippable();
    }
}
