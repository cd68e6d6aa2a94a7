package context

/**
 * Stand-in: an element of a coroutine context as kotlinx.coroutines' flow-invariant check reads it
 * (k_2 kind 1); only its key. The served library makes that check itself.
 */
interface ContextElement {
    val key: Any
}
