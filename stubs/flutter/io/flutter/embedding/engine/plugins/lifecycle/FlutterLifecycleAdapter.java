// Stand-in for Flutter's embedding API (in-process, no Dart).
package io.flutter.embedding.engine.plugins.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public final class FlutterLifecycleAdapter {
    private FlutterLifecycleAdapter() {}

    public static Lifecycle getActivityLifecycle(ActivityPluginBinding binding) {
        Object lifecycle = binding.getLifecycle();
        if (lifecycle instanceof Lifecycle) {
            return (Lifecycle) lifecycle;
        }
        // Flutter only unwraps its HiddenLifecycleReference; this fallback to the activity, and
        // the null result, exist only in this stub.
        if (binding.getActivity() instanceof LifecycleOwner) {
            return ((LifecycleOwner) binding.getActivity()).getLifecycle();
        }
        return null;
    }
}
