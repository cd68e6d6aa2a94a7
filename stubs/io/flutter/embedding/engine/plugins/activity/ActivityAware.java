// Stand-in for the Flutter embedding's ActivityAware (io.flutter.embedding.engine.plugins.activity), not served by any registry.
package io.flutter.embedding.engine.plugins.activity;

import androidx.annotation.NonNull;

/** A FlutterPlugin that is also told when the engine's activity comes and goes. */
public interface ActivityAware {

    void onAttachedToActivity(@NonNull ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
