package app.rx

import disposal.Cancelable
import java.util.concurrent.TimeUnit

/** Runs tasks, after a delay, on the threads it owns. */
interface Scheduler {
    fun schedule(task: Runnable, delay: Long, unit: TimeUnit): Cancelable
}
