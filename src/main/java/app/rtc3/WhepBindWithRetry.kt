package app.rtc3

import app.core3.CommonUtils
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
        // Each attempt gets the shorter of the two timeouts. For example, connect 5000 and read
        // 3000 give 3000 ms.
        val bindTimeoutMs = minOf(
            config.connectTimeoutMs,
            config.readTimeoutMs,
        )

        try {
            val reply = CommonUtils.retryWithDelay(
                timeoutMs,
                bindTimeoutMs,
                ActionTask(client, slotId, slot),
                CodecFactory(),
                slot.closeable::bind,
                { delay(it) },
            )

            // The reply is handled on the main thread, without redispatch if already there.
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
            // Closes the slot resource whether binding succeeds, throws or is cancelled.
            slot.closeable.close()
        }
    }
}
