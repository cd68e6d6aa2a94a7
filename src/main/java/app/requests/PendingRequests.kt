package app.requests

/**
 * Stand-in: the private state of firebase-iid's Rpc that its completion listener reads: the
 * requests still waiting for a reply, by request id.
 */
class PendingRequests {
    @JvmField
    val pending = HashMap<String, Any?>()
}
