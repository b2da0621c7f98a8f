// Stand-in for Flutter's embedding API (in-process, no Dart).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import androidx.lifecycle.Lifecycle;

/**
 * Lacks Flutter's permission-result, new-intent, user-leave-hint and instance-state forwarding.
 */
public interface ActivityControlSurface {
    /** Gives every ActivityAware plugin (also ones added later) a binding to this activity. */
    void attachToActivity(Activity activity, Lifecycle lifecycle);

    /** The next attachToActivity then calls onReattachedToActivityForConfigChanges. */
    void detachFromActivityForConfigChanges();

    void detachFromActivity();

    /** Forwards to the ActivityResultListeners; true if one of them handled it. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
