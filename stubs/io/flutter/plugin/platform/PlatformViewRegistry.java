// Stand-in for the Flutter embedding's PlatformViewRegistry (io.flutter.plugin.platform), not served by any registry.
package io.flutter.plugin.platform;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/** The platform view factories of one engine, by view type. */
public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    /** Returns false, keeping the first factory, if the view type is already registered. */
    public boolean registerViewFactory(@NonNull String viewTypeId, @NonNull PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    }

    @Nullable
    public PlatformViewFactory getFactory(@NonNull String viewTypeId) {
        return factories.get(viewTypeId);
    }
}
