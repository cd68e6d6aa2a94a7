package pending

import readiness.PendingCallback
import resolution.ResolvedItem
import java.util.LinkedList

/**
 * Holds a value once it is resolved; callbacks that asked before then wait in [pendingCallbacks]
 * while [pendingRequest] is in flight.
 */
class PendingHolder {
    @JvmField
    var value: ResolvedItem? = null

    @JvmField
    val pendingCallbacks = LinkedList<PendingCallback>()

    @JvmField
    var pendingRequest: Any? = null
}
