// Stand-in for the Flutter embedding's PluginRegistry (io.flutter.plugin.common), not served by any registry.
package io.flutter.plugin.common;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Only the activity callback listeners that ActivityPluginBinding registers. */
public interface PluginRegistry {

    interface ActivityResultListener {
        /** Returns true if the result was handled. */
        boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data);
    }

    interface NewIntentListener {
        /** Returns true if the intent was handled. */
        boolean onNewIntent(@NonNull Intent intent);
    }

    interface RequestPermissionsResultListener {
        /** Returns true if the result was handled. */
        boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }
}
