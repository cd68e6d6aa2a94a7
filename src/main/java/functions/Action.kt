package functions

/**
 * A deferred step with no arguments: invoke runs it once and returns its result (Unit when it
 * has none). The same shape as a Kotlin `() -> Any?`, so it can be passed wherever one is expected.
 */
fun interface Action : () -> Any?
