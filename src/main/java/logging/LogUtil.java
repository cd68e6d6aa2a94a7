package logging;

import android.util.Log;

/** Logs of the BLE client code (warnings) and of the system broadcast receiver (debug, with a format string). */
public final class LogUtil {
    private LogUtil() {
    }

    public static void warn(String message) {
        Log.w("RxBle", message);
    }

    public static void debug(String format, Object... args) {
        Log.d("LogUtil", String.format(format, args));
    }
}
