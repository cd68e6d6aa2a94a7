package app.rtc3

import app.rtcpublish.PublisherRegistry
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Runs a task on the client's scope after the given delay. */
class DelayedTaskLauncher(private val client: WhipClient) : (Long, () -> Unit) -> Unit {
    override operator fun invoke(delayMs: Long, task: () -> Unit) {
        client.scope.launch {
            delay(delayMs)
            task()
        }
    }
}

/**
 * Removes a reaped quarantined client from the registry and completes the pending future
 * once no quarantined owner is left.
 */
class QuarantineReaper(private val client: WhipClient) : (Boolean?, Throwable?) -> Unit {
    override operator fun invoke(p1: Boolean?, p2: Throwable?) {
        if (p1 == true && p2 == null) {
            // Removing the client and deciding which future to take happen under one lock, so only
            // one reaper can see the registry empty and take the future.
            val (result, size) = synchronized(PublisherRegistry.LOCK) {
                val owners = PublisherRegistry.PENDING
                owners.remove(client)
                when {
                    // An open capture circuit is checked first. Only that branch reports cleared
                    // and closes the circuit again.
                    owners.isEmpty() && PublisherRegistry.circuitOpen -> {
                        PublisherRegistry.circuitOpen = false
                        true to PublisherRegistry.drainedFuture()
                    }
                    // drainedFuture gives null when no quarantine is active.
                    owners.isEmpty() -> false to PublisherRegistry.drainedFuture()
                    else -> false to null
                } to owners.size
            }
            val (cleared, future) = result
            // The future is completed after the lock is released.
            future?.complete(true)
            if (cleared) {
                WhipHelper.logDebug("WhipCaptureQuarantine", "Capture circuit cleared after all quarantined instances reaped; WHIP re-enabled")
            }
            WhipHelper.logDebug("WhipCaptureQuarantine", "Reaped quarantined WHIP owner=interactive_group, remaining=$size")
        }
    }
}
