// Stand-in for the Flutter embedding's engine PluginRegistry (io.flutter.embedding.engine.plugins), not served by any registry.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.NewIntentListener;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The plugins of one engine, one per class, attached to the engine on add. While an activity is
 * attached, ActivityAware plugins are attached to it too, and the activity's results, new intents
 * and permission results are passed to the listeners they register.
 */
public class PluginRegistry {
    private static final String TAG = "PluginRegistry";

    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    @Nullable
    private Binding activityBinding;

    public PluginRegistry(@NonNull FlutterPlugin.FlutterPluginBinding pluginBinding) {
        this.pluginBinding = pluginBinding;
    }

    /** A plugin whose class is already registered is ignored. */
    public void add(@NonNull FlutterPlugin plugin) {
        if (has(plugin.getClass())) {
            Log.w(TAG, "Plugin " + plugin.getClass().getName() + " is already registered with this engine");
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (plugin instanceof ActivityAware && activityBinding != null) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public boolean has(@NonNull Class<? extends FlutterPlugin> pluginClass) {
        return plugins.containsKey(pluginClass);
    }

    @Nullable
    public FlutterPlugin get(@NonNull Class<? extends FlutterPlugin> pluginClass) {
        return plugins.get(pluginClass);
    }

    /** Detaches the plugin from the activity (if attached) and from the engine. */
    public void remove(@NonNull Class<? extends FlutterPlugin> pluginClass) {
        // Only ActivityAware is handled here; Flutter's registry also detaches a removed plugin
        // from any attached service, broadcast receiver or content provider.
        FlutterPlugin plugin = plugins.get(pluginClass);
        if (plugin == null) {
            return;
        }
        if (plugin instanceof ActivityAware && activityBinding != null) {
            ((ActivityAware) plugin).onDetachedFromActivity();
        }
        plugin.onDetachedFromEngine(pluginBinding);
        plugins.remove(pluginClass);
    }

    public void removeAll() {
        for (Class<? extends FlutterPlugin> pluginClass : new ArrayList<>(plugins.keySet())) {
            remove(pluginClass);
        }
    }

    /** Attaches the ActivityAware plugins, first detaching them from any previous activity. */
    public void attachToActivity(@NonNull Activity activity) {
        // Flutter's registry calls onReattachedToActivityForConfigChanges on this attach if the
        // last detach was for a configuration change; this stub never does, so plugins get
        // onAttachedToActivity again.
        detachFromActivity();
        activityBinding = new Binding(activity);
        for (ActivityAware plugin : activityAwarePlugins()) {
            plugin.onAttachedToActivity(activityBinding);
        }
    }

    /**
     * Nothing is remembered here, so the next attachToActivity cannot tell a configuration change
     * from a fresh activity, unlike Flutter's registry, which marks itself as waiting for
     * reattachment.
     */
    public void detachFromActivityForConfigChanges() {
        if (activityBinding == null) {
            return;
        }
        for (ActivityAware plugin : activityAwarePlugins()) {
            plugin.onDetachedFromActivityForConfigChanges();
        }
        activityBinding = null;
    }

    public void detachFromActivity() {
        if (activityBinding == null) {
            return;
        }
        for (ActivityAware plugin : activityAwarePlugins()) {
            plugin.onDetachedFromActivity();
        }
        activityBinding = null;
    }

    /** Every listener is called; returns true if any handled the result. */
    public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // With no activity attached, this returns false without logging, while Flutter's registry
        // also logs an error here; onNewIntent and onRequestPermissionsResult behave the same way.
        if (activityBinding == null) {
            return false;
        }
        boolean handled = false;
        for (ActivityResultListener listener : new ArrayList<>(activityBinding.activityResultListeners)) {
            handled = listener.onActivityResult(requestCode, resultCode, data) || handled;
        }
        return handled;
    }

    /** Every listener is called. */
    public void onNewIntent(@NonNull Intent intent) {
        if (activityBinding == null) {
            return;
        }
        for (NewIntentListener listener : new ArrayList<>(activityBinding.newIntentListeners)) {
            listener.onNewIntent(intent);
        }
    }

    /** Every listener is called; returns true if any handled the result. */
    public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (activityBinding == null) {
            return false;
        }
        boolean handled = false;
        for (RequestPermissionsResultListener listener : new ArrayList<>(activityBinding.permissionsResultListeners)) {
            handled = listener.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled;
        }
        return handled;
    }

    private ArrayList<ActivityAware> activityAwarePlugins() {
        ArrayList<ActivityAware> result = new ArrayList<>();
        for (FlutterPlugin plugin : plugins.values()) {
            if (plugin instanceof ActivityAware) {
                result.add((ActivityAware) plugin);
            }
        }
        return result;
    }

    /**
     * This binding offers no lifecycle, user-leave-hint or saved-state hooks, which Flutter's
     * activity binding has, and it calls listeners in the order they were added.
     */
    private static final class Binding implements ActivityPluginBinding {
        private final Activity activity;
        private final Set<ActivityResultListener> activityResultListeners = new LinkedHashSet<>();
        private final Set<NewIntentListener> newIntentListeners = new LinkedHashSet<>();
        private final Set<RequestPermissionsResultListener> permissionsResultListeners = new LinkedHashSet<>();

        Binding(Activity activity) {
            this.activity = activity;
        }

        @Override
        @NonNull
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addActivityResultListener(@NonNull ActivityResultListener listener) {
            activityResultListeners.add(listener);
        }

        @Override
        public void removeActivityResultListener(@NonNull ActivityResultListener listener) {
            activityResultListeners.remove(listener);
        }

        @Override
        public void addOnNewIntentListener(@NonNull NewIntentListener listener) {
            newIntentListeners.add(listener);
        }

        @Override
        public void removeOnNewIntentListener(@NonNull NewIntentListener listener) {
            newIntentListeners.remove(listener);
        }

        @Override
        public void addRequestPermissionsResultListener(@NonNull RequestPermissionsResultListener listener) {
            permissionsResultListeners.add(listener);
        }

        @Override
        public void removeRequestPermissionsResultListener(@NonNull RequestPermissionsResultListener listener) {
            permissionsResultListeners.remove(listener);
        }
    }
}
