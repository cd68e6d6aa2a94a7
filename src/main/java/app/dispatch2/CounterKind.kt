package app.dispatch2

import emitter.Emitter
import java.util.concurrent.atomic.AtomicLong
import requests.Request2
import tasks.Executor2

/**
 * A queued request with the emitter of the subscriber waiting for it. Entries order by their
 * requests; entries whose requests compare equal keep the order they were queued in.
 */
class CounterKind(@JvmField val request: Request2, @JvmField val emitter: Emitter) : Comparable<CounterKind> {
    private val sequence = SEQUENCE.getAndIncrement()

    override fun compareTo(other: CounterKind): Int {
        val order = request.compareTo(other.request)
        if (order != 0 || other.request === request) {
            return order
        }
        return if (sequence < other.sequence) -1 else 1
    }

    /**
     * Runs the entry on [executor]: the request goes to its subscriber, which then completes, and
     * [done] is released afterwards, so the queue's consumer takes the next entry.
     */
    fun execute(done: LeaveTask, executor: Executor2) {
        executor.execute {
            try {
                emitter.onNext(request)
                emitter.onComplete()
            } finally {
                done.release()
            }
        }
    }

    companion object {
        private val SEQUENCE = AtomicLong(0)
    }
}
