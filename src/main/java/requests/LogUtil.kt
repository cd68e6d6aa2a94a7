/*
 * Sends request-queue messages to the Android log under one fixed tag: log and debug write at
 * DEBUG, trace at VERBOSE, and error at ERROR along with its throwable.
 */
package requests

import android.util.Log

/** Logging for the request queue; level is an android.util.Log priority (3 = DEBUG). */
object LogUtil {
    private const val TAG = "RequestQueue"

    @JvmStatic
    fun isLoggable(level: Int): Boolean = Log.isLoggable(TAG, level)

    @JvmStatic
    fun log(format: String, vararg args: Any?) {
        // The message is formatted and written whatever isLoggable would answer.
        Log.d(TAG, String.format(format, *args))
    }

    @JvmStatic
    fun debug(format: String, vararg args: Any?) = log(format, *args)

    @JvmStatic
    fun trace(format: String, vararg args: Any?) {
        Log.v(TAG, String.format(format, *args))
    }

    @JvmStatic
    fun error(error: Throwable, message: String) {
        Log.e(TAG, message, error)
    }
}
