/*
 * Returns elapsed time since boot in nanoseconds, deep sleep included, as Any.
 */
package app.rtc3

import android.os.SystemClock

object ElapsedRealtimeNanosFn : () -> Any {
    override fun invoke(): Any {
        return SystemClock.elapsedRealtimeNanos()
    }

}
