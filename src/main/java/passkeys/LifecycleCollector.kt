package passkeys

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes a value downstream only when it is not equivalent to the last value passed;
 * previous holds that value and starts empty, so the first value always passes.
 */
class LifecycleCollector(
    private val previous: Ref.ObjectRef<Any?>,
    private val downstream: FlowCollector<Any?>,
    private val areEquivalent: (Any?, Any?) -> Boolean
) : FlowCollector<Any?> {
    init {
        previous.element = NONE
    }

    override suspend fun emit(value: Any?) {
        val last = previous.element
        if (last === NONE || !areEquivalent(last, value)) {
            previous.element = value
            downstream.emit(value)
        }
    }

    private companion object {
        /** Marks that nothing has been passed yet (null is a valid value). */
        val NONE = Any()
    }
}
