// Stand-in for flutter_inappwebview's Android plugin class (a Flutter plugin, not served by any registry).
package com.pichillilorenzo.flutter_inappwebview_android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pichillilorenzo.flutter_inappwebview_android.webview.InAppWebViewManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class InAppWebViewFlutterPlugin implements FlutterPlugin {
    /** Set while the plugin is attached to an engine. */
    @Nullable
    public InAppWebViewManager inAppWebViewManager;

    public InAppWebViewFlutterPlugin() {
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        inAppWebViewManager = new InAppWebViewManager();
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if (inAppWebViewManager != null) {
            inAppWebViewManager.keepAliveWebViews.clear();
            inAppWebViewManager = null;
        }
    }
}
