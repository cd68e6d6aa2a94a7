package collectors

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps a collector for an onStart action: emissions are passed on to [collector], and
 * [collectContext] is the context the collection runs in.
 */
class CheckedCollector(@JvmField val collector: FlowCollector<Any?>, @JvmField val collectContext: CoroutineContext) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit(value)
    }

    /** Called when the action ends; this collector keeps no intercepted continuation, so nothing is left to release. */
    fun releaseIntercepted() {
    }
}
