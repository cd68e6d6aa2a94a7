package app.audio3

/**
 * Proximity state handed to the main thread: nearState is the latest sensor reading, pendingNear
 * the last value passed to proximityCallback.
 */
class ProximityMonitor {
    @Volatile
    var nearState: Boolean? = null
    var pendingNear: Boolean? = null
    var proximityCallback: ((Boolean) -> Unit)? = null
}
