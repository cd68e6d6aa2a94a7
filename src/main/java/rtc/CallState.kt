package rtc

import java.util.concurrent.Future

/**
 * The call a session listener tracks: whether it is active, when it started (elapsed realtime ms,
 * 0 when not started), the timers scheduled for it, the items still pending and the current entry.
 * SessionTask2 resets all of it once the session disconnects.
 */
class CallState {
    @JvmField var active = false
    @JvmField var startTime = 0L
    @JvmField val timers = ArrayList<Future<*>>()
    @JvmField val pending = ArrayList<Any?>()
    @JvmField var current: Any? = null

    /** Cancels every scheduled timer and forgets them. */
    fun cancelTimers() {
        for (timer in timers) timer.cancel(false)
        timers.clear()
    }
}
