package app.core2

/**
 * The state of a coroutine that completed with an exception.
 */
open class CallState(@JvmField val cause: Throwable)
