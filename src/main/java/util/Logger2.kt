package util

import android.util.Log

/** Small logging helpers shared by the SDK code; each line goes to logcat under the given tag. */
object Logger2 {

    /** Logs prefix followed by message as an error; a null message is written as "null". */
    @JvmStatic
    fun logError(prefix: String, message: String?, tag: String) {
        Log.e(tag, prefix + message)
    }
}
