package app.rtc3

import android.util.Log

object RtcLogger {
    /**
     * Writes message to logcat. priority runs 0 (verbose) to 4 (error), so 2, 3 and 4 are info,
     * warning and error; a throwable's stack trace is appended. Nothing is written when enabled is
     * false.
     */
    fun logInternal(mode: ThreadMode, priority: Int, tag: String, message: String, throwable: Throwable?, enabled: Boolean) {
        if (!enabled) return
        val text = if (throwable != null) message + "\n" + Log.getStackTraceString(throwable) else message
        Log.println((priority + Log.VERBOSE).coerceIn(Log.VERBOSE, Log.ERROR), tag, text)
    }
}
