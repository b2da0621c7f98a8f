// Stand-in for the Gigya SDK's logger (the sign-in service is not served; see README).
package com.gigya.android.sdk;

import android.util.Log;

public class GigyaLogger {
    private static boolean debugMode;

    public static void setDebugMode(boolean debug) { debugMode = debug; }

    static void debug(String message) {
        if (debugMode) Log.d("Gigya", message);
    }
}
