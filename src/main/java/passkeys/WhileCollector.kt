package passkeys

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes values downstream while predicate holds; the first value that fails it ends the
 * collection by throwing AbortCollectException owned by this collector.
 */
class WhileCollector(
    private val predicate: suspend (Any?) -> Boolean,
    private val downstream: FlowCollector<Any?>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (predicate(value)) {
            downstream.emit(value)
        } else {
            throw AbortCollectException(this)
        }
    }
}
