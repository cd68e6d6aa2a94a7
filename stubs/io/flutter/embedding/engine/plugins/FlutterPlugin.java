// Stand-in for the Flutter embedding's FlutterPlugin (io.flutter.embedding.engine.plugins), not served by any registry.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

/** A plugin added to an engine's PluginRegistry; it is given the engine's resources on attach. */
public interface FlutterPlugin {

    void onAttachedToEngine(@NonNull FlutterPluginBinding binding);

    void onDetachedFromEngine(@NonNull FlutterPluginBinding binding);

    /** What an engine offers its plugins. */
    class FlutterPluginBinding {
        private final Context applicationContext;
        private final BinaryMessenger binaryMessenger;
        private final TextureRegistry textureRegistry;
        private final PlatformViewRegistry platformViewRegistry;

        /**
         * This binding carries no engine or assets, unlike Flutter's, whose constructor also takes
         * the FlutterEngine and FlutterAssets and which offers getFlutterEngine and
         * getFlutterAssets.
         */
        public FlutterPluginBinding(
                @NonNull Context applicationContext,
                @NonNull BinaryMessenger binaryMessenger,
                @NonNull TextureRegistry textureRegistry,
                @NonNull PlatformViewRegistry platformViewRegistry) {
            this.applicationContext = applicationContext;
            this.binaryMessenger = binaryMessenger;
            this.textureRegistry = textureRegistry;
            this.platformViewRegistry = platformViewRegistry;
        }

        @NonNull
        public Context getApplicationContext() {
            return applicationContext;
        }

        @NonNull
        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }

        @NonNull
        public TextureRegistry getTextureRegistry() {
            return textureRegistry;
        }

        @NonNull
        public PlatformViewRegistry getPlatformViewRegistry() {
            return platformViewRegistry;
        }
    }
}
