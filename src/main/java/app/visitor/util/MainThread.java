/*
 * Queues a runnable on the main looper; it runs later, even when called from the main thread.
 */
package app.visitor.util;

import android.os.Handler;
import android.os.Looper;

public class MainThread {
    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
