/*
 * Suspends on a call to the shared Awaitables object and returns its untyped result.
 */
package await

class DeferredAwait {
    suspend fun await(): Any? = Awaitables.shared.x()
}
