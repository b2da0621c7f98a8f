// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.internal.ads.ima.config;

import java.util.List;

/** IMA rendering settings as the player's script sends them (JSON). */
public class ImaRenderingSettingsConfig {
    public boolean enablePreloading;
    public List<String> mimeTypes;
    public Double playAdsAfterTime;
    public Integer loadVideoTimeout;
    public Integer bitrate;
}
