package internals

import kotlin.coroutines.Continuation

/**
 * A continuation handed to a dispatcher: it resumes the wrapped one and keeps the count (or the
 * single element) of its context's ThreadContextElements for the thread-context switch.
 */
class DispatchingContinuation<T>(
    @JvmField val continuation: Continuation<T>,
) : Continuation<T> by continuation {
    @JvmField
    val contextState: Any? = ThreadContexts.countElements(continuation.context)
}
