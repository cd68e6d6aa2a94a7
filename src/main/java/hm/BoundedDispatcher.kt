package hm

import app.dispatch2.TaskDispatcher
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * Stand-in: kotlinx.coroutines' LimitedDispatcher (internal in the library) with the state its
 * worker (TaskDispatcher kind 8) reads: tasks run on [delegate], at most [parallelism] at a time.
 */
class BoundedDispatcher(@JvmField val delegate: CoroutineDispatcher, private val parallelism: Int) : CoroutineDispatcher() {
    @JvmField
    val workerLock = Any()

    @Volatile
    @JvmField
    var runningWorkers = 0

    private val queue = ConcurrentLinkedQueue<Runnable>()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        queue.add(block)
        synchronized(workerLock) {
            if (runningWorkers >= parallelism) return
            runningWorkersUpdater.incrementAndGet(this)
        }
        val task = obtainTask() ?: return
        DispatchSupport.dispatch(delegate, this, TaskDispatcher(8, this, task))
    }

    /** The next queued task; with none left the worker ends (the count drops) and null is returned. */
    fun obtainTask(): Runnable? {
        while (true) {
            val task = queue.poll()
            if (task != null) return task
            synchronized(workerLock) {
                runningWorkersUpdater.decrementAndGet(this)
                if (queue.isEmpty()) return null
                runningWorkersUpdater.incrementAndGet(this)
            }
        }
    }

    companion object {
        @JvmField
        val runningWorkersUpdater: AtomicIntegerFieldUpdater<BoundedDispatcher> =
            AtomicIntegerFieldUpdater.newUpdater(BoundedDispatcher::class.java, "runningWorkers")
    }
}
