// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import android.util.Log;

/** Logging of the engine, written to android.util.Log. */
public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    public static void log(Severity severity, String tag, String message) {
        switch (severity) {
            case LS_VERBOSE: Log.v(tag, message); break;
            case LS_INFO: Log.i(tag, message); break;
            case LS_WARNING: Log.w(tag, message); break;
            case LS_ERROR: Log.e(tag, message); break;
            default: break;
        }
    }

    public static void d(String tag, String message) { Log.d(tag, message); }

    public static void v(String tag, String message) { Log.v(tag, message); }

    public static void w(String tag, String message) { Log.w(tag, message); }

    public static void w(String tag, String message, Throwable e) { Log.w(tag, message, e); }

    public static void e(String tag, String message) { Log.e(tag, message); }

    public static void e(String tag, String message, Throwable e) { Log.e(tag, message, e); }
}
