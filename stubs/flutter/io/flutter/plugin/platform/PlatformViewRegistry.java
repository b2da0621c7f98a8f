// Stand-in for Flutter's embedding API (in-process, no Dart).
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    /** Returns false if a factory is already registered for viewTypeId. */
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
