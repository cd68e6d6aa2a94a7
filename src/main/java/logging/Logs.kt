/*
 * Writes warning messages to the Android log under one fixed tag.
 */
package logging

import android.util.Log

/** Log helpers. */
object Logs {
    @JvmStatic
    fun warn(message: String) {
        Log.w("Logs", message)
    }
}
