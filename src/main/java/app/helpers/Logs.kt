package app.helpers

import android.util.Log

/** Log helpers in the form the callers use. */
object Logs {
    /** Logs [prefix] followed by [message] as a warning under [tag]. */
    @JvmStatic
    fun warnWithPrefix(prefix: String, message: String?, tag: String) {
        Log.w(tag, prefix + message)
    }
}
