package app.rtc3

/**
 * Starts the camera for a capture grant that has not been consumed yet, once the preceding step
 * succeeded; every other outcome reports `false` to the callback.
 */
class CameraStartGate(
    private val grant: CaptureGrant,
    private val callback: (Boolean) -> Unit,
    private val client: WhipClient
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        // A failed earlier step, or a grant that was already consumed, reports false and never
        // starts the camera.
        if (p1 && !grant.consumed.get()) {
            // Branches follow the declaration order of the grant's mode.
            when (grant.mode.ordinal) {
                0 -> callback(false)
                1 -> client.enqueueStartWithCallback("rtc_start_camera", true, callback, CameraStartAction(grant, client, 3))
                2 -> grant.handoff!!.start(callback)
                3 -> callback(false)
                else -> throw NoWhenBranchMatchedException()
            }
        } else {
            callback(false)
        }
    }
}

/** Clears the client's pending grant after a successful start and forwards the result. */
class GrantCompletion(
    private val client: WhipClient,
    private val grant: CaptureGrant,
    private val callback: (Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        // The pending grant is cleared only if it is still this grant, so a newer grant set in the
        // meantime stays. The callback always gets the result.
        if (p1 && client.pendingGrant === grant) {
            client.pendingGrant = null
        }
        callback(p1)
    }
}
