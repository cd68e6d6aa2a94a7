package await

import kotlinx.coroutines.CompletableDeferred

/** The one value that every [DeferredAwait] waits for. */
object Awaitables {
    @JvmField
    val shared = SharedValue()
}

/** A value given once; [x] suspends until it is there and returns it. */
class SharedValue {
    private val value = CompletableDeferred<Any?>()

    suspend fun x(): Any? = value.await()
}
