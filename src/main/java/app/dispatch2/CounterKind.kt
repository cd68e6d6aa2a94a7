package app.dispatch2

import emitter.Emitter
import java.util.concurrent.atomic.AtomicLong
import requests.Request2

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

    companion object {
        private val SEQUENCE = AtomicLong(0)
    }
}
