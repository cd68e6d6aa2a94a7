package scheduling

/**
 * A unit of work for the coroutine scheduler: when it was submitted and whether it runs in a
 * blocking context.
 */
abstract class SchedulerTask(
    @JvmField var submissionTime: Long,
    @JvmField var taskContext: Boolean,
) : Runnable
