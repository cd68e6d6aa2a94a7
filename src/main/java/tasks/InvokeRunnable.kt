package tasks

import app.scheduling.TaskScheduler

/**
 * A Runnable that runs one action; kind says what it holds. Kinds 6 and 7 hold a scheduler and a
 * task, and run the task through TaskScheduler.runTask so its failure is contained. Every other
 * kind holds a plain function and invokes it.
 */
class InvokeRunnable(private val target: Any?, private val task: Any?, private val kind: Int) : Runnable {

    constructor(action: Any?, kind: Int) : this(action, null, kind)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            6, 7 -> (target as TaskScheduler).runTask(task as () -> Any?)
            else -> (target as () -> Any?).invoke()
        }
    }
}
