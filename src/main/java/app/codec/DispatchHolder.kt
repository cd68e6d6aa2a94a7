package app.codec

import java.util.concurrent.Executor

/** Network type watcher whose CONNECTIVITY_CHANGE receiver (SystemBroadcastReceiver kind 0) hands work to [receiver]. */
class DispatchHolder(@JvmField val receiver: Executor) {
    /** Last network type reported by [d]; 0 until the first broadcast has been read. */
    @Volatile
    @JvmField
    var networkType: Int = 0

    /** Records the network [type] worked out from a connectivity broadcast (SwitchRunnable kind 26). */
    fun d(type: Int) {
        synchronized(this) {
            networkType = type
        }
    }
}
