/*
 * Binds a WHEP slot with repeated attempts in a coroutine, then hands the reply to
 * WhepSlotReplyHandler on the main dispatcher. Attempts continue only while the slot stays the
 * client's active session. The slot's closeable is closed on every exit path.
 */
package app.rtc3

import android.os.SystemClock
import app.core2.MultiFieldRecord
import app.core3.retryWithDelay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class WhepBindWithRetry(
    private val timeoutMs: Long,
    private val config: WhepConfig,
    private val slot: CancellableResource,
    private val client: WhepClient,
    private val slotId: Long,
    private val deadline: Long?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Each bind attempt gets the smaller of the two timeouts, so a connect timeout of 5000 and
        // a read timeout of 10000 give 5000.
        val bindTimeoutMs = minOf(
            config.connectTimeoutMs,
            config.readTimeoutMs,
        )

        try {
            // Elapsed time is measured from here with the monotonic clock, so wall-clock changes
            // do not affect it.
            val startedAt = SystemClock.elapsedRealtime()
            @Suppress("UNCHECKED_CAST")
            val reply = retryWithDelay(
                timeoutMs,
                bindTimeoutMs,
                // Binding goes on only while this slot is still the client's current, active session.
                { client.sessionToken.get() == slotId && client.activeSession === slot && slot.active },
                { SystemClock.elapsedRealtime() - startedAt },
                // ConnectionHandle.bind(timeoutMs): one slot bind POST (MultiFieldRecord kind 8).
                MultiFieldRecord(1, slot.closeable, ConnectionHandle::class.java, "bind", "bind(I)Lapp/rtc3/Reply;", 0, 8) as (Int) -> Reply?,
                { delay(it) },
            )

            withContext(
                Dispatchers.Main.immediate,
                WhepSlotReplyHandler(
                    client,
                    slotId,
                    slot,
                    reply,
                    deadline,
                ),
            )
        } finally {
            // Runs after success, an exception or cancellation, so the slot's resource is released
            // even when no handler ran.
            slot.closeable.close()
        }
    }
}
