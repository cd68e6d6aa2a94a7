package qoe

import app.rtc3.WhipHelper
import java.util.EnumMap
import java.util.concurrent.atomic.AtomicLong

/** Process-local QoE pipeline counters, logged as one line on demand. */
class QoeCounters {
    /** Every record handed to the runtime, dropped or not. */
    val produced = AtomicLong()

    /** Records queued in the outbox. */
    val accepted = AtomicLong()

    /** Highest outbox depth seen. */
    val peakQueueDepth = AtomicLong()

    /** Batches the server rejected as poison. */
    val batchRejected = AtomicLong()

    /** Upload retries scheduled. */
    val batchRetry = AtomicLong()

    /** Batches the server accepted. */
    @JvmField
    val batchesUploaded = AtomicLong()

    private val dropped = EnumMap<QoeDropReason, AtomicLong>(QoeDropReason::class.java).apply {
        QoeDropReason.values().forEach { put(it, AtomicLong()) }
    }

    /** Adds count (ignored when not positive) to the drops of reason. */
    fun recordDropped(reason: QoeDropReason, count: Int) {
        if (count <= 0) return
        dropped.getValue(reason).addAndGet(count.toLong())
    }

    fun recordDrop(reason: QoeDropReason, count: Int) = recordDropped(reason, count)

    fun droppedCount(reason: QoeDropReason): Long = dropped.getValue(reason).get()

    /** Logs every counter under the given trigger label. */
    fun logSnapshot(trigger: String) {
        val drops = dropped.entries.joinToString(",") { "${it.key}=${it.value.get()}" }
        WhipHelper.logInfo(
            "QoeCounters",
            "qoe counters [$trigger]: produced=${produced.get()}, accepted=${accepted.get()}, " +
                "peakQueueDepth=${peakQueueDepth.get()}, batchRejected=${batchRejected.get()}, " +
                "batchRetry=${batchRetry.get()}, batchesUploaded=${batchesUploaded.get()}, dropped={$drops}"
        )
    }
}
