// Stand-in for Agora's Logging (io.agora.base.internal), whose SDK's native core cannot load on the JVM.
package io.agora.base.internal;

import android.util.Log;

public class Logging {
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
