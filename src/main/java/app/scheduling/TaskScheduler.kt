package app.scheduling

import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/**
 * One single-thread scheduled executor for the SDK's config work; every task runs on it one after
 * another, so the config client's fields are only touched from that thread. kind names the owner
 * (23 is the SDK config client) and goes into the thread name.
 */
class TaskScheduler(val kind: Int) {
    val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "uu-sdk-scheduler-$kind").apply { isDaemon = true }
    }

    /** The same executor, for callers that name it the service. */
    val service: ScheduledExecutorService
        get() = executor

    /**
     * Runs one task on the calling thread; a failing task is logged so the executor thread keeps
     * running the next ones.
     */
    fun runTask(task: () -> Any?) {
        try {
            task()
        } catch (t: Throwable) {
            Log.w("TaskScheduler", "scheduled task failed: ${t.message}", t)
        }
    }
}
