// Stand-in for the Flutter embedding's ActivityPluginBinding (io.flutter.embedding.engine.plugins.activity), not served by any registry.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.PluginRegistry;

/** The activity an ActivityAware plugin is attached to, and its callbacks. */
public interface ActivityPluginBinding {

    @NonNull
    Activity getActivity();

    void addActivityResultListener(@NonNull PluginRegistry.ActivityResultListener listener);

    void removeActivityResultListener(@NonNull PluginRegistry.ActivityResultListener listener);

    void addOnNewIntentListener(@NonNull PluginRegistry.NewIntentListener listener);

    void removeOnNewIntentListener(@NonNull PluginRegistry.NewIntentListener listener);

    void addRequestPermissionsResultListener(@NonNull PluginRegistry.RequestPermissionsResultListener listener);

    void removeRequestPermissionsResultListener(@NonNull PluginRegistry.RequestPermissionsResultListener listener);
}
