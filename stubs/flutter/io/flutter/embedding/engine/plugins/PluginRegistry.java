// Stand-in for Flutter's embedding API (in-process, no Dart).
package io.flutter.embedding.engine.plugins;

/**
 * Lacks Flutter's set forms of add and remove.
 */
public interface PluginRegistry {
    /** Attaches the plugin to the engine; a second plugin of the same class is ignored. */
    void add(FlutterPlugin plugin);

    boolean has(Class<? extends FlutterPlugin> pluginClass);

    FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass);

    /** Detaches the plugin (from the activity, then the engine) and forgets it. */
    void remove(Class<? extends FlutterPlugin> pluginClass);
}
