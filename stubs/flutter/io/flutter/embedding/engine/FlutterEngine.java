// Stand-in for Flutter's embedding API (in-process, no Dart).
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;
import io.flutter.plugin.platform.PlatformViewRegistryImpl;

/**
 * Unlike Flutter's engine, starts nothing native and runs no Dart; one registry serves as both
 * plugin list and activity surface, sharing the in-process messenger.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewRegistryImpl platformViewRegistry = new PlatformViewRegistryImpl();
    private final FlutterEngineConnectionRegistry registry;

    public FlutterEngine(Context context) {
        Context appContext = context.getApplicationContext();
        registry = new FlutterEngineConnectionRegistry(new FlutterPlugin.FlutterPluginBinding(
                appContext != null ? appContext : context, dartExecutor, platformViewRegistry));
    }

    /** The platform end of the messenger (what plugins get); getDartExecutor().getPeer() is the Dart end. */
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return registry;
    }

    public ActivityControlSurface getActivityControlSurface() {
        return registry;
    }

    public PlatformViewRegistryImpl getPlatformViewRegistry() {
        return platformViewRegistry;
    }

    /** Detaches from any activity and removes every plugin. */
    public void destroy() {
        registry.detachFromActivity();
        registry.removeAll();
    }
}
