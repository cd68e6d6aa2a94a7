// Stand-in for the Flutter embedding's PlatformViewsController (io.flutter.plugin.platform), not served by any registry.
package io.flutter.plugin.platform;

import androidx.annotation.NonNull;

/** Holds the engine's platform view registry. */
public class PlatformViewsController {
    private final PlatformViewRegistry registry = new PlatformViewRegistry();

    @NonNull
    public PlatformViewRegistry getRegistry() {
        return registry;
    }
}
