package tasks

/**
 * Creates a shared resource and closes one that create() returned.
 */
interface TaskFactory {
    fun create(): Any

    fun close(task: Any)
}
