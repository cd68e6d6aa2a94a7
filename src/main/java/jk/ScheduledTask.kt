package jk

import io.reactivex.internal.disposables.SequentialDisposable

/**
 * Stand-in: RxJava's ExecutorScheduler delayed runnable (package-private in the library): the
 * task, and the slot that takes the handle of its run once the delay has passed.
 */
class ScheduledTask(private val task: Runnable) : Runnable {
    @JvmField
    val resource = SequentialDisposable()

    override fun run() {
        task.run()
    }
}
