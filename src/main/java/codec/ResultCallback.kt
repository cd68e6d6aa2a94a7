package codec

/** Gets the result of a finished task, or null when the task failed (LeaveTask.onComplete). */
fun interface ResultCallback {
    fun invoke(result: Any?)
}
