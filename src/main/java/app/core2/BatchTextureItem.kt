package app.core2

/**
 * Thrown when a dispatcher fails to take a task; wrapped is the dispatcher's own exception.
 */
class BatchTextureItem(@JvmField val wrapped: Throwable) : Exception(wrapped)
