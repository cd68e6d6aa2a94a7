/*
 * Keeps at most one coroutine running per holder. start launches the block lazily, records the
 * job, attaches a handler that clears it on completion, and only then starts it.
 */
package app.rtc3

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Holds a single job; [start] does nothing while a job is held.
 */
internal class LazyJobHolder {
    @Volatile
    private var job: Job? = null

    @Synchronized
    fun start(
        scope: CoroutineScope,
        context: CoroutineContext,
        block: suspend CoroutineScope.() -> Unit,
    ) {
        if (job != null) return
        // LAZY means the block cannot run before the job is recorded and its completion handler is
        // attached.
        val started = scope.launch(context, start = CoroutineStart.LAZY, block = block)
        job = started
        started.invokeOnCompletion {
            // The identity check means the field is cleared only if it still holds this job.
            if (job === started) {
                job = null
            }
        }
        started.start()
    }
}
