package tasks

/** A task made by a task factory; it is its own [TaskResult]. */
interface Task2 : TaskResult
