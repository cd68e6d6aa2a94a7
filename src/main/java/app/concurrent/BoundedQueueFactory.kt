package app.concurrent

/** Makes a new, empty [BoundedQueue] on each call. */
interface BoundedQueueFactory {
    fun call(): BoundedQueue
}
