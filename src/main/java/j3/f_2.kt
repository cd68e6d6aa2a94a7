package j3

import androidx.media3.common.util.ListenerSet

/**
 * Analytics collector whose release ActionRunnable kind 0 runs: g() gives the current event time,
 * l(eventTime, eventFlag, event) sends an event to the listeners, and f holds the listeners.
 */
abstract class f_2 {
    abstract val f: ListenerSet<*>

    abstract fun g(): Any?

    abstract fun l(eventTime: Any?, eventFlag: Int, event: c_2)
}
