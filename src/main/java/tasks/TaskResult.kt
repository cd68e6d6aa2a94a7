package tasks

/** What a [TaskSink] hands back for a task it adapted. */
interface TaskResult
