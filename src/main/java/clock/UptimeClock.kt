package clock

import android.os.SystemClock

/** Time since boot, in milliseconds. */
class UptimeClock {
    fun getTime(): Long = SystemClock.elapsedRealtime()
}
