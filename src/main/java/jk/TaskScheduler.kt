package jk

import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executor

/** Stand-in: RxJava's ExecutorScheduler as its delayed hand-off reaches it: schedule runs a task on the executor now. */
class TaskScheduler(executor: Executor) {
    private val scheduler = Schedulers.from(executor)

    fun schedule(task: ScheduledTask): Disposable = scheduler.scheduleDirect(task)
}
