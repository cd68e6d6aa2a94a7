package app.p2p

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Single worker thread that serialises the P2P media graph work of RtcCallCore (capture start and
 * stop, capturer switches, peer refreshes). state is read and changed under lock.
 */
class P2pCallExecutor {
    val lock = Any()

    @Volatile
    @JvmField
    var state: P2pExecutorState = P2pExecutorState.OPEN

    /** The worker thread, so callers can tell whether they already run on it. */
    @Volatile
    var thread: Thread? = null

    val executor: ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "RtcCallCore-p2p").also { thread = it }
        }

    /** Completed with the result of the graph release once the executor has closed. */
    val closedFuture = CompletableFuture<Boolean>()

    /**
     * Runs block on the worker thread. Once the executor is no longer OPEN the returned future
     * fails with RejectedExecutionException instead of running it.
     */
    fun <T> submit(block: () -> T): CompletableFuture<T> {
        val future = CompletableFuture<T>()
        synchronized(lock) {
            if (state != P2pExecutorState.OPEN) {
                future.completeExceptionally(RejectedExecutionException("P2P executor is $state"))
                return future
            }
            try {
                executor.execute {
                    try {
                        future.complete(block())
                    } catch (error: Throwable) {
                        future.completeExceptionally(error)
                    }
                }
            } catch (error: RejectedExecutionException) {
                future.completeExceptionally(error)
            }
        }
        return future
    }

    /**
     * Runs the release on the worker thread (called from there by releaseP2p), marks the executor
     * CLOSED, completes closedFuture with the release result and lets the thread end.
     */
    fun finishClose(release: () -> Boolean) {
        val released =
            try {
                release()
            } catch (error: Throwable) {
                false
            }
        synchronized(lock) {
            state = P2pExecutorState.CLOSED
        }
        closedFuture.complete(released)
        executor.shutdown()
    }
}
