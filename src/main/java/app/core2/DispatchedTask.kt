/*
 * Runs a dispatched coroutine resumption. Subclasses supply the continuation wrapper through
 * delegate and the pending state through takeState, and run turns that state into a success or
 * failure result for the inner continuation. Before resuming, run installs the continuation's
 * thread context. Afterwards it restores that context, unless an undispatched completion keeps it.
 * Failures that escape the resumption are reported through CoroutineHelpers, and unexpected ones
 * are wrapped as fatal errors first.
 */
package app.core2

import internals.DispatchingContinuation
import internals.ThreadContexts
import scheduling.SchedulerTask
import java.util.concurrent.CancellationException
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlin.coroutines.Continuation

abstract class DispatchedTask<in T> constructor(
    @JvmField
    public var resumeMode: Int
) : SchedulerTask(0L, false) {
    /**
     * run casts this value to DispatchingContinuation, so any other Continuation type ends in the
     * fatal-error path.
     */
    public abstract val delegate: Continuation<T>

    /**
     * run calls this once, after the thread context is installed, and feeds its value to both
     * result getters.
     */
    public abstract fun takeState(): Any?

    public open fun onCancellation(cause: CancellationException?) {}

    @Suppress("UNCHECKED_CAST")
    public open fun <T> getSuccessfulResult(state: Any?): T =
        state as T

    /**
     * Only a CallState carries an exception; any other state, including null, is treated as a
     * success.
     */
    public open fun getExceptionalResult(state: Any?): Throwable? =
        (state as? CallState)?.cause

    fun handleFatalException(exception: Throwable) {
        val wrapped = Error("Fatal exception in coroutines machinery for $this. " +
                        "Please read KDoc to 'handleFatalException' method and report this incident to maintainers", exception)
        CoroutineHelpers.handleCoroutineException(this.delegate.context, wrapped)
    }

    @OptIn(InternalCoroutinesApi::class)
    final override fun run() {
        try {
            val delegate = this.delegate as DispatchingContinuation
            val continuation = delegate.continuation
            val context = continuation.context
            val oldValue = ThreadContexts.updateContext(context, delegate.contextState)
            // When the context had thread elements, a completion may take over restoring them;
            // null means run restores them itself in the finally block.
            val undispatchedCompletion = if (oldValue !== ThreadContexts.noElements) CoroutineHelpers.updateUndispatchedCompletion(continuation, context, oldValue) else null
            try {
                val jobContext = continuation.context
                val state = takeState()
                val exception = getExceptionalResult(state)
                // Job cancellation is checked only for resume modes 1 and 2, and only when the
                // state holds no exception, so an exceptional state always resumes with its own
                // exception.
                val job = if (exception == null && (resumeMode == 1 || resumeMode == 2)) jobContext[Job] else null
                if (job != null && !job.isActive) {
                    val cause = job.getCancellationException()
                    this.onCancellation(cause)
                    continuation.resumeWith(Result.failure(cause))
                } else {
                    if (exception != null) {
                        continuation.resumeWith(Result.failure(exception))
                    } else {
                        continuation.resumeWith(Result.success(getSuccessfulResult(state)))
                    }
                }
            } finally {
                // The context is left in place only when an undispatched completion exists and
                // releaseThreadContext returns false.
                if (undispatchedCompletion == null || undispatchedCompletion.releaseThreadContext()) {
                    ThreadContexts.restoreContext(context, oldValue)
                }
            }
        } catch (e: BatchTextureItem) {
            // A BatchTextureItem is unwrapped, and its wrapped cause is reported as it is, without
            // the fatal Error wrapper.
            CoroutineHelpers.handleCoroutineException(this.delegate.context, e.wrapped)
        } catch (e: Throwable) {
            // Any other throwable is wrapped in an Error by handleFatalException, including one
            // thrown while restoring the context in the finally block.
            this.handleFatalException(e)
        }
    }
}
