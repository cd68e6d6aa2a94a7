package media.output

import java.util.concurrent.Executor

/**
 * An executor whose work runs on [executor] (ExecutorHolder's one-thread worker pool), timed by
 * [clock] (nanoseconds), with [factory] supplying its per-executor part. ExecutorHolder builds two
 * of them; nothing else in the tree reads them yet.
 */
class TimedExecutor(
    @JvmField val clock: () -> Long,
    @JvmField val executor: Executor,
    @JvmField val factory: () -> Any?,
)
