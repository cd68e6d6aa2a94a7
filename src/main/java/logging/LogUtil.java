package logging;

import android.util.Log;

/** Warning log of the BLE client code. */
public final class LogUtil {
    private LogUtil() {
    }

    public static void warn(String message) {
        Log.w("RxBle", message);
    }
}
