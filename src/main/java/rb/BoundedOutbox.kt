package rb

import java.util.ArrayDeque
import qoe.QoeDropReason
import qoe.QoeQueuedRecord
import qoe.QoeRecord

/**
 * In-memory FIFO of records waiting to be batched, holding at most [capacity] records (at least
 * 1). When full, the oldest record is dropped to make room and reported to [onDrop] as QUEUE_FULL.
 */
class BoundedOutbox(
    capacity: Int,
    private val onDrop: (QoeDropReason, Int) -> Unit,
) {
    private val capacity = capacity.coerceAtLeast(1)

    val lock = Any()

    /** Guarded by [lock]. */
    val queue = ArrayDeque<QoeQueuedRecord>()

    /** Queues [record] stamped with [enqueuedAtMs] (elapsedRealtime) and [installId]; always true. */
    fun offer(record: QoeRecord, enqueuedAtMs: Long, installId: String): Boolean {
        var dropped = 0
        synchronized(lock) {
            while (queue.size >= capacity) {
                queue.pollFirst()
                dropped++
            }
            queue.addLast(QoeQueuedRecord(record, enqueuedAtMs, installId))
        }
        if (dropped > 0) onDrop(QoeDropReason.QUEUE_FULL, dropped)
        return true
    }

    /** Removes and returns up to [max] records from the head, oldest first. */
    fun poll(max: Int): List<QoeQueuedRecord> = synchronized(lock) {
        val out = ArrayList<QoeQueuedRecord>(minOf(max, queue.size))
        while (out.size < max) out.add(queue.pollFirst() ?: break)
        out
    }

    fun isEmpty(): Boolean = synchronized(lock) { queue.isEmpty() }
}
