/*
 * Wraps the boot-relative nanosecond clock so callers can pass it as a () -> Long.
 */
package app.rtc3

import android.os.SystemClock

/**
 * Reference to [SystemClock.elapsedRealtimeNanos].
 */
object ElapsedRealtimeNanosRef : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtimeNanos()
}
