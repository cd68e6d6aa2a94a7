package app.rtcpublish

import java.util.concurrent.CompletableFuture

/**
 * What a capture-failure quarantine decided for one WHIP client: whether it newly entered the
 * quarantine, whether a replacement publisher may be built, the circuit state, how many clients
 * are pending, and the futures of the client and of the recovery.
 */
class QuarantineDecision(
    @JvmField val entered: Boolean,
    @JvmField val replacementAllowed: Boolean,
    @JvmField val circuitOpen: Boolean,
    @JvmField val pending: Int,
    @JvmField val ownerFuture: CompletableFuture<Boolean>,
    @JvmField val recoveryFuture: CompletableFuture<Boolean>
)
