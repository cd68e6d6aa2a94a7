package app.stream

import java.util.concurrent.atomic.AtomicLong

/**
 * A stream whose attempts are numbered: callbacks capture the attempt they were made for, and a
 * failure is applied to [state] only while that attempt is still the current one.
 */
class StreamSession {
    val attempts = Attempts()
    val state = State()

    class Attempts {
        private val current = AtomicLong(0L)

        /** Starts a new attempt; callbacks of older ones stop counting. */
        fun next(): Long = current.incrementAndGet()

        fun isCurrent(attempt: Long): Boolean = current.get() == attempt
    }

    class State {
        val lock = Any()

        /** The last failure applied; guarded by [lock]. */
        var failure: StreamFailure? = null
            private set

        fun applyFailure(failure: StreamFailure) {
            this.failure = failure
        }
    }
}
