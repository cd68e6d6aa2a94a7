package app.logging

import android.util.Log

/** Error logging of the merged factories (app.media4). */
object LogUtil {
    @JvmStatic
    fun logError(error: Throwable, message: String) {
        Log.e("LogUtil", message, error)
    }
}
