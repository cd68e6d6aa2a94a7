package tasks

/** Turns a task into the result that stands for it. */
interface TaskSink {
    fun adapt(task: Task2): TaskResult
}
