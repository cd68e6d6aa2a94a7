// Stand-in for the Flutter embedding's FlutterFragmentActivity (io.flutter.embedding.android), not served by any registry.
package io.flutter.embedding.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * An activity owning one FlutterEngine for its lifetime. onCreate makes the engine, attaches its
 * plugins to this activity and calls configureFlutterEngine; onDestroy calls cleanUpFlutterEngine,
 * then detaches and destroys the engine. Activity results, new intents and permission results are
 * passed on to the plugins' listeners.
 */
public class FlutterFragmentActivity extends FragmentActivity {
    @Nullable
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        flutterEngine.getPlugins().attachToActivity(this);
        configureFlutterEngine(flutterEngine);
    }

    /** Called once the engine exists and is attached to this activity. */
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    }

    /** Called before the engine is detached and destroyed. */
    public void cleanUpFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    }

    /** Null before onCreate and after onDestroy. */
    @Nullable
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        if (flutterEngine != null) {
            flutterEngine.getPlugins().onNewIntent(intent);
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (flutterEngine != null) {
            flutterEngine.getPlugins().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (flutterEngine != null) {
            flutterEngine.getPlugins().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        FlutterEngine engine = flutterEngine;
        if (engine != null) {
            cleanUpFlutterEngine(engine);
            if (isChangingConfigurations()) {
                engine.getPlugins().detachFromActivityForConfigChanges();
            } else {
                engine.getPlugins().detachFromActivity();
            }
            engine.destroy();
            flutterEngine = null;
        }
        super.onDestroy();
    }
}
