// Stand-in for the Flutter embedding's MethodCall (io.flutter.plugin.common), not served by any registry.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public final class MethodCall {
    @NonNull
    public final String method;
    @Nullable
    public final Object arguments;

    public MethodCall(@NonNull String method, @Nullable Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T arguments() {
        return (T) arguments;
    }

    /** The value under key when the arguments are a map; null arguments give null; anything else throws. */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T argument(@NonNull String key) {
        if (arguments == null) {
            return null;
        }
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        throw new ClassCastException("Arguments of " + method + " are not a map");
    }

    public boolean hasArgument(@NonNull String key) {
        if (arguments == null) {
            return false;
        }
        if (arguments instanceof Map) {
            return ((Map<?, ?>) arguments).containsKey(key);
        }
        throw new ClassCastException("Arguments of " + method + " are not a map");
    }
}
