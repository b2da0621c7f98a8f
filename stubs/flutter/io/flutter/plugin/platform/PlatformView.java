// Stand-in for Flutter's embedding API (in-process, no Dart).
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
