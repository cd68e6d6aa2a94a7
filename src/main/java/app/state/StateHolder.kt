package app.state

import java.util.concurrent.atomic.AtomicReference

/** The current state of an in-memory cache, swapped by compare-and-set. */
class StateHolder(initial: Any?) {
    private val state = AtomicReference(initial)

    fun current(): Any? = state.get()

    fun compareAndSet(expected: Any?, desired: Any?): Boolean = state.compareAndSet(expected, desired)
}
