// Stand-in for the Flutter embedding's FlutterEngine (io.flutter.embedding.engine), not served by any registry.
package io.flutter.embedding.engine;

import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.platform.PlatformViewsController;

/** The messenger, textures, platform views and plugins of one Flutter instance; no Dart code runs. */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterRenderer renderer = new FlutterRenderer();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();
    private final PluginRegistry plugins;

    public FlutterEngine(@NonNull Context context) {
        Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(
                applicationContext, dartExecutor.getBinaryMessenger(), renderer, platformViewsController.getRegistry()));
    }

    @NonNull
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    @NonNull
    public PluginRegistry getPlugins() {
        return plugins;
    }

    @NonNull
    public FlutterRenderer getRenderer() {
        return renderer;
    }

    @NonNull
    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    /** Detaches the plugins from the activity, if any, and from the engine. */
    public void destroy() {
        plugins.detachFromActivity();
        plugins.removeAll();
    }
}
