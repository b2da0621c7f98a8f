// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.internal.source.ads;

import com.google.ads.interactivemedia.v3.api.AdError;

/** An IMA ad error as the player's script reads it (JSON). */
public class SerializableAdError {
    public final String type;
    public final String code;
    public final String message;

    public SerializableAdError(AdError error) {
        type = error.getErrorType().name();
        code = error.getErrorCode().name();
        message = error.getMessage();
    }
}
