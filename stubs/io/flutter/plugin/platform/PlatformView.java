// Stand-in for the Flutter embedding's PlatformView (io.flutter.plugin.platform), not served by any registry.
package io.flutter.plugin.platform;

import android.view.View;

import androidx.annotation.Nullable;

/** An Android view shown inside the Flutter UI. */
public interface PlatformView {

    @Nullable
    View getView();

    void dispose();
}
