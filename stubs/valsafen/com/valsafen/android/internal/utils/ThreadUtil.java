// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.internal.utils;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtil {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ThreadUtil() {}

    public static void postToMainThread(Runnable runnable) { MAIN.post(runnable); }
}
