package app.core2

import internals.ThreadContexts
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Coroutine builders and helpers, mostly kotlinx.coroutines' own, in the form the callers use.
 */
object CoroutineHelpers {
    /**
     * The state of a job that is active and has no nodes yet.
     */
    @JvmField
    val emptyActive: Any = object : BatchResultTask {
        override val isActive: Boolean
            get() = true

        override val children: QuadDoubleBRecord?
            get() = null

        override fun toString(): String = "Empty{Active}"
    }

    /**
     * launch with the defaults taken from the bits of defaults: bit 0 leaves out the context, bit 1
     * the start mode (always the default one here).
     */
    @JvmStatic
    fun launch(
        scope: CoroutineScope,
        context: CoroutineContext?,
        block: suspend CoroutineScope.() -> Unit,
        defaults: Int,
    ): Job {
        val launchContext = if (defaults and 1 != 0 || context == null) EmptyCoroutineContext else context
        return scope.launch(launchContext, CoroutineStart.DEFAULT, block)
    }

    /** launch under the name the QoE delayed-task scheduler (k_2 kind 7) calls it by. */
    @JvmStatic
    fun iceGathering(
        scope: CoroutineScope,
        context: CoroutineContext?,
        block: suspend CoroutineScope.() -> Unit,
        defaults: Int,
    ): Job = launch(scope, context, block, defaults)

    @JvmStatic
    fun scope(context: CoroutineContext): CoroutineScope = kotlinx.coroutines.CoroutineScope(context)

    /**
     * Hands an uncaught exception to the context's CoroutineExceptionHandler, or to the global
     * handlers when it has none.
     */
    @OptIn(InternalCoroutinesApi::class)
    @JvmStatic
    fun handleCoroutineException(context: CoroutineContext, exception: Throwable) {
        kotlinx.coroutines.handleCoroutineException(context, exception)
    }

    @JvmStatic
    fun handleException(context: CoroutineContext, exception: Throwable) {
        handleCoroutineException(context, exception)
    }

    @JvmStatic
    fun hexAddress(value: Any): String = Integer.toHexString(System.identityHashCode(value))

    /**
     * The undispatched completion that takes over restoring oldValue, or null when the caller
     * restores it itself.
     */
    @JvmStatic
    fun updateUndispatchedCompletion(
        continuation: Continuation<*>,
        context: CoroutineContext,
        oldValue: Any?,
    ): UndispatchedCompletion? =
        ThreadContexts.undispatchedCompletion(continuation, context, oldValue)?.let(::UndispatchedCompletion)

    /**
     * withTimeoutOrNull called with an explicit continuation; a time of zero or less gives null
     * at once, without running the block.
     */
    @JvmStatic
    fun withTimeLimit(
        timeMillis: Long,
        block: (suspend CoroutineScope.() -> Any?)?,
        completion: Continuation<Any?>,
    ): Any? {
        if (timeMillis <= 0L) return null
        val body: suspend () -> Any? = { withTimeoutOrNull(timeMillis, block!!) }
        return body.startCoroutineUninterceptedOrReturn(completion)
    }

    class UndispatchedCompletion(private val coroutine: Any) {
        /** True when the caller must restore the thread context itself. */
        fun releaseThreadContext(): Boolean = ThreadContexts.clearUndispatched(coroutine)
    }
}
