package app.rtcpublish

import app.rtc3.WhipClient
import java.util.IdentityHashMap
import java.util.concurrent.CompletableFuture

/**
 * Process-wide bookkeeping of the WHIP publisher that owns the capture: the current owner, the
 * owners quarantined after a capture failure and the recovery future that completes once the
 * quarantine is over. Every field is read and written while holding [LOCK].
 */
object PublisherRegistry {
    @JvmField val LOCK = Any()

    /** The client currently allowed to publish the capture, or null. */
    @JvmField var currentOwner: WhipClient? = null

    /** True once the current owner has reported Publishing. */
    @JvmField var ownerEstablished = false

    /** Set when a second quarantine starts while one is active: no replacement is built then. */
    @JvmField var circuitOpen = false

    /** True from the first quarantine until the recovery future is taken. */
    @JvmField var quarantineActive = false

    /** Quarantined clients with the future each one completes when it is reaped. */
    @JvmField val PENDING = IdentityHashMap<WhipClient, CompletableFuture<Boolean>>()

    /** Completes when the quarantine is over; created by the first quarantine. */
    @JvmField var recoveryFuture: CompletableFuture<Boolean>? = null

    /** True while a ticket from [acquire] is out and not yet attached or released. */
    @JvmField var slotHeld = false

    /**
     * Takes the capture slot for a new publisher: null while another ticket is out, another
     * client owns the capture, a quarantine is active or the circuit is open.
     */
    @JvmStatic
    fun acquire(): Ticket? = synchronized(LOCK) {
        if (slotHeld || currentOwner != null || quarantineActive || circuitOpen) {
            null
        } else {
            slotHeld = true
            Ticket()
        }
    }

    /** Ends [client]'s ownership of the capture (it is being stopped); other clients are untouched. */
    @JvmStatic
    fun clear(client: WhipClient) {
        synchronized(LOCK) {
            if (currentOwner === client) {
                currentOwner = null
                ownerEstablished = false
            }
        }
    }

    /** The slot taken by [acquire]: used once, either attached to a client or released. */
    class Ticket internal constructor() {
        private var used = false

        /** Makes [client] the capture owner; false when the ticket was already used or the circuit opened meanwhile. */
        fun attach(client: WhipClient): Boolean = synchronized(LOCK) {
            if (used) return false
            used = true
            slotHeld = false
            if (circuitOpen || currentOwner != null) {
                false
            } else {
                currentOwner = client
                ownerEstablished = false
                true
            }
        }

        /** Gives the slot back unused; later calls do nothing. */
        fun release() {
            synchronized(LOCK) {
                if (!used) {
                    used = true
                    slotHeld = false
                }
            }
        }
    }

    // The names the quarantine reaper and the room's publish controller use for the same state: the lock, the quarantined owners, an
    // open circuit waiting for the reset, an active quarantine waiting to drain, and its future.
    val lock: Any get() = LOCK
    val owners: IdentityHashMap<WhipClient, CompletableFuture<Boolean>> get() = PENDING
    var resetPending: Boolean
        get() = circuitOpen
        set(value) { circuitOpen = value }
    val drainPending: Boolean get() = quarantineActive
    val closing: Boolean get() = quarantineActive
    val pendingFuture: CompletableFuture<Boolean>? get() = recoveryFuture
    val pendingRecovery: CompletableFuture<Boolean>? get() = recoveryFuture

    /** [drainedFuture] under the reaper's name. */
    fun takeFuture(): CompletableFuture<Boolean>? = drainedFuture()

    /**
     * Called under [LOCK] when nothing is pending. Ends an active quarantine and hands back its
     * recovery future for the caller to complete outside the lock; null when no quarantine was
     * active.
     */
    @JvmStatic
    fun drainedFuture(): CompletableFuture<Boolean>? {
        if (!quarantineActive) {
            return null
        }
        quarantineActive = false
        val future = recoveryFuture
        recoveryFuture = null
        return future
    }
}
