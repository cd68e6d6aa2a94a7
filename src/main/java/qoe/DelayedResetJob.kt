/*
 * Runs one delayed step for a QoeUploader: variant 0 waits at least 1 ms, clears the auth probe
 * job and drains the outbox; any other variant drains only if a retry is still pending.
 */
package qoe

internal class DelayedResetJob(
    private val variant: Int,
    private val owner: QoeUploader,
    private val delayMs: Long,
) {
    suspend fun execute() {
        when (variant) {
            0 -> {
                owner.clock.pause(if (delayMs < 1L) 1L else delayMs)
                synchronized(owner.lock) { owner.authProbeJob = null }
                owner.drainOutbox()
            }
            else -> {
                owner.clock.pause(delayMs)
                var shouldDrain = false
                synchronized(owner.lock) {
                    // If the uploader closed or the retry was cleared during the pause, this run
                    // does nothing.
                    if (!owner.closed && owner.retryScheduled) {
                        owner.retryScheduled = false
                        owner.retryJob = null
                        shouldDrain = true
                    }
                }
                if (shouldDrain) owner.drainOutbox()
            }
        }
    }
}
