/*
 * Two callbacks that run against a WhipClient: one runs a task on the client's coroutine scope
 * after a delay, and the other handles the outcome of reaping a quarantined client. The reaper
 * updates the shared PublisherRegistry under its lock and decides there whether a pending future
 * should be taken. It completes that future and logs only after leaving the lock.
 */
package app.rtc3

import app.quarantine.PublisherRegistry
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Runs a task on the client's scope after the given delay. */
class DelayedTaskLauncher(private val client: WhipClient) : (Long, () -> Unit) -> Unit {
    override operator fun invoke(delayMs: Long, task: () -> Unit) {
        // The coroutine belongs to client.scope, so cancelling that scope before the delay ends
        // drops the task.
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
        // Only a true result with no error touches the registry; false, null or any error leaves
        // it unchanged.
        if (p1 == true && p2 == null) {
            // Removal, the emptiness checks and the flag change happen as one unit, so only the
            // reap that removes the last owner sees an empty set.
            val (result, size) = synchronized(PublisherRegistry.lock) {
                val owners = PublisherRegistry.owners
                owners.remove(client)
                when {
                    // Only a pending reset clears a flag and makes the extra log line appear; the
                    // drain and closing cases hand back the future without changing any flag.
                    owners.isEmpty() && PublisherRegistry.resetPending -> {
                        PublisherRegistry.resetPending = false
                        true to PublisherRegistry.takeFuture()
                    }
                    owners.isEmpty() && PublisherRegistry.drainPending -> false to PublisherRegistry.takeFuture()
                    owners.isEmpty() && PublisherRegistry.closing && PublisherRegistry.pendingFuture == null ->
                        false to PublisherRegistry.takeFuture()
                    else -> false to null
                } to owners.size
            }
            val (cleared, future) = result
            // Completing outside the lock keeps whatever the future triggers from running while
            // the registry lock is held.
            future?.complete(true)
            if (cleared) {
                WhipHelper.logDebug("WhipCaptureQuarantine", "Capture circuit cleared after all quarantined instances reaped; WHIP re-enabled")
            }
            // size was read inside the lock, so it is the owner count right after this removal.
            WhipHelper.logDebug("WhipCaptureQuarantine", "Reaped quarantined WHIP owner=interactive_group, remaining=$size")
        }
    }
}
