package app.webrtc.capture

import app.rtc3.VideoFrameConverter
import org.webrtc.VideoFrame
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** FrameSourceInput hands frames of an external input to the sink on its own thread. */
internal class FrameSourceInput(
    private val sink: (VideoFrame) -> Unit,
    val input: FramePipeline,
    config: Any?,
    converter: ((I420InputFrame) -> VideoFrame)?,
    private val onDelivered: () -> Unit,
    private val onFailure: (Throwable) -> Unit
) {

    var identity: SourceIdentity? = null

    private var frameFlushPending = false

    var resumePending = false

    private var pendingStopFuture: CompletableFuture<Unit>? = null

    private var pendingCloseFuture: CompletableFuture<Unit>? = null

    val stateLock = ReentrantLock()

    /**
     * A single thread runs the start, stop and close completions and the drain loop in submission
     * order. What the thread throws goes to onFailure.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable).apply { setUncaughtExceptionHandler { _, error -> onFailure(error) } }
    }

    @Volatile
    var state = CapturerState.IDLE

    /** Capturer observer told when a start completes or is rolled back (SessionTask kind 17). */
    @Volatile
    var observer: org.webrtc.CapturerObserver? = null

    /** Whether [observer] has been told of the current start. */
    @Volatile
    var started = false

    /** close detaches the input and finishes on the input thread; repeated calls share the pending result. */
    fun close(): CompletableFuture<Unit> {
        stateLock.withLock {
            if (state == CapturerState.CLOSED) {
                return CompletableFuture.completedFuture(Unit)
            }
            if (state == CapturerState.CLOSING) {
                // Repeated close calls share one pending close. thenApply returns a new future, so
                // callers cannot complete the shared one.
                return checkNotNull(pendingCloseFuture).thenApply { }
            }
            state = CapturerState.CLOSING
            identity = null
            input.close()
            val future = CompletableFuture<Unit>()
            pendingCloseFuture = future
            executor.execute {
                // CLOSED is set on the input thread, after the tasks queued before it.
                stateLock.withLock {
                    state = CapturerState.CLOSED
                    // Tasks already queued still run; the worker thread ends after them.
                    executor.shutdown()
                }
                future.complete(Unit)
            }
            return future.thenApply { }
        }
    }

    /** deliver passes one frame to the sink or counts it as dropped. */
    fun deliver(frame: FrameLease) {
        // DELIVERY_FAILED is the reason that remains when the sink itself throws.
        var reason = DropReason.DELIVERY_FAILED
        var delivered = false
        try {
            // Not running, cancelled or not current counts as SOURCE_CHANGED. A current frame that
            // is stale, or was cancelled meanwhile, counts as STALE_FRAME.
            val deliverable = if (state == CapturerState.RUNNING && !frame.cancelled.get() && frame.isCurrent()) {
                if (!frame.cancelled.get() && frame.isFresh()) {
                    true
                } else {
                    reason = DropReason.STALE_FRAME
                    false
                }
            } else {
                reason = DropReason.SOURCE_CHANGED
                false
            }
            if (deliverable) {
                val videoFrame = VideoFrameConverter.toVideoFrame(frame.buffer)
                try {
                    sink(videoFrame)
                    delivered = true
                    onDelivered()
                } finally {
                    // The frame is released whether or not the sink throws.
                    videoFrame.release()
                }
            }
        } catch (e: Throwable) {
            if (!delivered) {
                // A failed frame is counted once before the exception is rethrown; a delivered
                // frame is never counted.
                input.dropCounts.incrementAndGet(reason.ordinal)
            }
            throw e
        } finally {
            // The lease's own reference is given back in every case; the slot is freed once the
            // converted frame's reference is released too.
            frame.buffer.release()
        }
        if (!delivered) {
            input.dropCounts.incrementAndGet(reason.ordinal)
        }
    }

    fun scheduleDrain() = stateLock.withLock {
        if (state == CapturerState.RUNNING && !frameFlushPending) {
            frameFlushPending = true
            executor.execute {
                // The flag is reset before draining, so frames arriving during the loop schedule
                // another pass.
                stateLock.withLock { frameFlushPending = false }
                // Draining stops once the state leaves RUNNING; frames left in the queue stay
                // there.
                while (state == CapturerState.RUNNING) {
                    val frame = input.tryTakeFrame() ?: break
                    deliver(frame)
                }
            }
        }
    }

    /** start activates the input and moves from IDLE to STARTING; any other state fails the result. */
    fun start(): CompletableFuture<SourceIdentity> {
        stateLock.withLock {
            val future = CompletableFuture<SourceIdentity>()
            if (state != CapturerState.IDLE) {
                future.completeExceptionally(IllegalStateException("External video input is $state"))
            } else {
                val newIdentity = checkNotNull(input.beginInput(true))
                identity = newIdentity
                state = CapturerState.STARTING
                executor.execute {
                    stateLock.withLock {
                        // RUNNING is set only if no stop or close intervened and the identity is
                        // unchanged. The future completes with the new identity either way.
                        if (state == CapturerState.STARTING && identity === newIdentity) {
                            state = CapturerState.RUNNING
                        }
                    }
                    future.complete(newIdentity)
                }
            }
            return future.thenApply { it }
        }
    }

    /** stop deactivates the input; states that are already stopping or closing return their pending result. */
    fun stop(): CompletableFuture<Unit> {
        stateLock.withLock {
            // Dispatches on the CapturerState ordinal.
            return when (state.ordinal) {
                0 -> CompletableFuture.completedFuture(Unit)
                3 -> checkNotNull(pendingStopFuture).thenApply { }
                4 -> checkNotNull(pendingCloseFuture).thenApply { }
                // close() takes stateLock again; this works because ReentrantLock lets the holding
                // thread re-enter.
                5 -> close()
                6 -> CompletableFuture.completedFuture(Unit)
                else -> {
                    state = CapturerState.STOPPING
                    identity = null
                    input.beginInput(false)
                    val future = CompletableFuture<Unit>()
                    pendingStopFuture = future
                    executor.execute {
                        stateLock.withLock {
                            // The state returns to IDLE only if nothing else changed it while the
                            // stop was queued.
                            if (state == CapturerState.STOPPING) {
                                state = CapturerState.IDLE
                            }
                        }
                        future.complete(Unit)
                    }
                    future.thenApply { }
                }
            }
        }
    }
}
