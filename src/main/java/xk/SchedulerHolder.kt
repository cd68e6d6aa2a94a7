/*
 * Supplies one process-wide Scheduler backed by a single-thread scheduled executor. Tasks run one
 * at a time in delay order on a daemon thread, so pending timeouts never keep the JVM alive.
 */
package xk

import app.rx.Scheduler
import disposal.Cancelable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** The shared scheduler timeouts run on: one daemon thread. */
object SchedulerHolder {
    @JvmField
    val scheduler: Scheduler = object : Scheduler {
        private val executor = Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "timeout-scheduler").apply { isDaemon = true }
        }

        override fun schedule(task: Runnable, delay: Long, unit: TimeUnit): Cancelable {
            val future: ScheduledFuture<*> = executor.schedule(task, delay, unit)
            return object : Cancelable {
                override fun cancel() {
                    // Passing false means a task that has already started is not interrupted; only
                    // one still waiting is stopped.
                    future.cancel(false)
                }

                override fun isCanceled(): Boolean = future.isCancelled
            }
        }
    }
}
