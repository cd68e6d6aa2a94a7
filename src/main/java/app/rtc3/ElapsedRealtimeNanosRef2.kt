/*
 * Provides boot-relative nanoseconds as a () -> Long, behaving the same as
 * ElapsedRealtimeNanosRef.
 */
package app.rtc3

import android.os.SystemClock

object ElapsedRealtimeNanosRef2 : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtimeNanos()
}
