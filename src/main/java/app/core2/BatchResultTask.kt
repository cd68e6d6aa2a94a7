package app.core2

/**
 * A job state that is not final yet: whether the job is active, and the list of its nodes when it
 * has one.
 */
interface BatchResultTask {
    val isActive: Boolean
    val children: QuadDoubleBRecord?
}
