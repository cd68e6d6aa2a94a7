package logging

import android.util.Log

/** Debug log with a format string. */
object LogUtil {
    @JvmStatic
    fun debug(format: String, vararg args: Any?) {
        Log.d("LogUtil", String.format(format, *args))
    }
}
