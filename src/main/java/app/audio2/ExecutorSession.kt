/*
 * Holds a fixed four-thread pool and two packet maps guarded by sendLock, plus a signal queue that
 * is closed under packetScopeLock. flush cancels every tracked future and increments generation
 * but keeps the session open. close does the same once, then clears both maps and shuts the pool
 * down. Both methods close signalQueue only after leaving sendLock, so the two locks are never
 * held together here. Each flush or close increments generation, so any value read earlier stops
 * matching.
 */
package app.audio2

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Future
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class ExecutorSession(
    openReader: (Any?, Any?) -> Any?,
    val signalQueue: NoOpCloseable,
    postEvents: () -> Unit,
) : AutoCloseable {
    val packetScopeLock = Any()
    val sendLock = Any()
    /**
     * Values must be Future instances. flush and close cast each value and throw on any other
     * type.
     */
    val activePackets = LinkedHashMap<Any, Any>()
    val pendingPackets = LinkedHashMap<Any, Any>()
    private val sendSemaphore = Semaphore(8)
    private val packetIds = AtomicLong()
    private val inputs = AtomicInteger()
    val generation = AtomicLong()

    /**
     * Set only by close, under sendLock. Marked volatile so reads outside the lock see the change.
     */
    @Volatile
    var closed = false
    /**
     * Four fixed threads plus a queue of four. Any further task goes to the rejection handler
     * built by `NamedThreadFactory(12)`.
     */
    val executor = ThreadPoolExecutor(
        4,
        4,
        0L,
        TimeUnit.SECONDS,
        ArrayBlockingQueue<Runnable>(4),
        com.pedro.common.socket.java.NamedThreadFactory(12),
    )

    fun flush() {
        synchronized(sendLock) {
            // After close, flush does nothing at all, and that includes not closing signalQueue.
            if (closed) return
            for (job in activePackets.values) {
                job as Future<*>
                // cancel(true) interrupts tasks that are running. Cancelled entries stay in the
                // map until close clears it.
                job.cancel(true)
            }
            generation.incrementAndGet()
        }
        synchronized(packetScopeLock) {
            signalQueue.close()
        }
    }

    override fun close() {
        synchronized(sendLock) {
            if (closed) return
            closed = true
            // Incremented before the futures are cancelled, so the new generation is already
            // visible when the cancelled tasks wake up.
            generation.incrementAndGet()
            for (job in activePackets.values) {
                job as Future<*>
                job.cancel(true)
            }
            activePackets.clear()
            pendingPackets.clear()
            // shutdown does not wait. Tasks already queued can still run after close returns.
            executor.shutdown()
        }
        synchronized(packetScopeLock) {
            signalQueue.close()
        }
    }

}
