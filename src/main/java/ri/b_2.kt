package ri

import io.flutter.plugin.common.EventChannel

/**
 * Connectivity receiver of ActionRunnable kind 23: a holds the ConnectivityManager (a.b) and b is
 * the event sink the current network's capabilities are sent to.
 */
abstract class b_2 {
    abstract val a: Connectivity
    abstract val b: EventChannel.EventSink

    /** b is the system ConnectivityManager. */
    interface Connectivity {
        val b: Any?
    }
}
