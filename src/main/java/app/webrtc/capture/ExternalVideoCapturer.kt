/*
 * Adapts externally produced I420 frames into a WebRTC VideoCapturer. The optional setup must come
 * before initialize: it creates the EGL converter and the executor holder. Initialize then builds
 * a FrameSourceInput that counts frames and forwards them to the observer. startCapture waits for
 * a token, and invalidateSession bumps a generation under the lock, so a start that overlaps a
 * stop fails instead of publishing its token. dispose closes the input and shuts down the
 * executor. Frame failures record the first error and fire disposeHook once until lastError is
 * cleared.
 */
package app.webrtc.capture

import android.content.Context
import app.internal.MultiHolder
import app.rtc3.SubmitResult
import org.webrtc.CapturerObserver
import org.webrtc.EglBase
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * WebRTC capturer fed by externally submitted video frames.
 *
 * Frame submission, [startCapture] and session stop are thread-safe.
 */
class ExternalVideoCapturer : VideoCapturer {
    internal val session = FramePipeline()
    internal val lastError = AtomicReference<Throwable?>()
    internal val frameCount = AtomicLong()
    /**
     * One bound of 3000 ms is used for the start wait, stopCapture, input close and executor
     * termination.
     */
    private val timeoutMillis = 3000L
    private val lock = Any()

    @Volatile
    private var input: FrameSourceInput? = null
    /**
     * Set only by setup; when it is null, initialize passes no frame converter.
     */
    private var frameSource: EglFrameSource? = null
    private var executorHolder: MultiHolder? = null

    /**
     * Non-null only while a started session is live; startCapture refuses to run while it is set.
     */
    @Volatile
    @JvmField
    var currentToken: SourceIdentity? = null

    @Volatile
    private var stopped = false
    /**
     * Guarded by lock. Each invalidation increments it, so a start that captured the older value
     * fails its check.
     */
    private var captureGeneration = 0L

    @Volatile
    var stopHook: (() -> Any?)? = null

    @Volatile
    var disposeHook: (() -> Any?)? = null

    /** Creates the EGL frame source and the frame executor holder for this capturer. */
    fun setup(context: EglBase.Context) {
        check(!stopped && input == null && frameSource == null)
        frameSource = EglFrameSource(context)
        executorHolder = MultiHolder(CaptureOwner(::reportFrameFailure))
    }

    /** Submits [frame] to the active session; returns BUSY instead of blocking while the session is locked. */
    fun submitFrame(token: SourceIdentity, frame: I420InputFrame): SubmitResult {
        // Without an input, the result is CLOSED after dispose and DISABLED otherwise.
        val active = input
            ?: return if (stopped) SubmitResult.CLOSED else SubmitResult.DISABLED
        // tryLock keeps callers from ever waiting on the session lock; contention shows up as
        // BUSY.
        if (!active.stateLock.tryLock()) {
            return SubmitResult.BUSY
        }
        return try {
            val result = active.input.submit(token, frame)
            // A drain is scheduled only for accepted frames.
            if (result == SubmitResult.ACCEPTED) active.scheduleDrain()
            result
        } finally {
            active.stateLock.unlock()
        }
    }

    /**
     * Ends delivery for the current start generation without waiting.
     */
    fun invalidateSession(): CompletableFuture<Unit> {
        synchronized(lock) {
            captureGeneration += 1
            currentToken = null
        }
        // The input's stop future is returned unawaited; before initialize, an already-completed
        // future is returned.
        return input?.stop() ?: CompletableFuture.completedFuture(Unit)
    }

    /**
     * Validates a format change without resizing the explicit frame producer.
     */
    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {
        check(!stopped)
        // The arguments are only validated; nothing is stored or resized.
        require(width > 0 && height > 0 && framerate in 1..60)
    }

    override fun initialize(
        helper: SurfaceTextureHelper?,
        context: Context?,
        observer: CapturerObserver,
    ) {
        check(!stopped && input == null) { "External capturer is already initialized or disposed" }
        require(timeoutMillis > 0)
        val source = frameSource
        input = FrameSourceInput(
            { frame: VideoFrame ->
                frameCount.incrementAndGet()
                observer.onFrameCaptured(frame)
            },
            session,
            null,
            source?.let { eglSource -> { frame: I420InputFrame -> eglSource.toVideoFrame(frame) } },
            { lastError.set(null) },
            ::reportFrameFailure,
        )
    }

    override fun isScreencast(): Boolean = false

    override fun startCapture(width: Int, height: Int, framerate: Int) {
        check(!stopped) { "External capturer is disposed" }
        require(width > 0 && height > 0 && framerate in 1..60)
        val generation: Long
        synchronized(lock) {
            // Only one start may hold a token. The generation read here detects a stop that
            // happens during the wait below.
            check(currentToken == null) { "External capturer is running" }
            generation = captureGeneration
        }
        val activeInput = checkNotNull(input) { "External capturer must be initialized" }
        frameCount.set(0)
        lastError.set(null)
        try {
            // Blocks up to 3000 ms; a timeout or start failure falls into the catch.
            val token = activeInput.start().get(timeoutMillis, TimeUnit.MILLISECONDS)
            synchronized(lock) {
                // If invalidateSession ran during the wait, this throws and the catch stops the
                // input.
                check(captureGeneration == generation) { "External start was stopped" }
                currentToken = token
            }
        } catch (error: Exception) {
            activeInput.stop()
            // The interrupt flag is restored before rethrowing, so callers still see the
            // interruption.
            if (error is InterruptedException) Thread.currentThread().interrupt()
            throw error
        }
    }

    override fun stopCapture() {
        // Throws IllegalStateException when the stop does not finish within 3000 ms.
        check(stopCaptureWithTimeout(timeoutMillis)) { "External video delivery has not stopped" }
    }

    override fun dispose() {
        // Invalidating first clears the token before the input is closed and awaited.
        invalidateSession()
        val activeInput = input
        if (activeInput != null) {
            activeInput.close().get(timeoutMillis, TimeUnit.MILLISECONDS)
        }
        // The holder exists only if setup ran.
        executorHolder?.let { holder ->
            // Kind 23 layout: a lock, the frame executor and its termination future.
            synchronized(checkNotNull(holder.primary)) {
                (holder.secondary as ExecutorService).shutdown()
            }
            @Suppress("UNCHECKED_CAST")
            val terminated = holder.tertiary as CompletableFuture<Any?>
            // A timeout here throws before the hooks are cleared and before stopped is set.
            if (!(holder.secondary as ExecutorService).awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)) {
                throw TimeoutException()
            }
            terminated.complete(Unit)
            // Waits for a stage that depends on the termination future, bounded by the same
            // timeout.
            terminated.thenApply { }.get(timeoutMillis, TimeUnit.MILLISECONDS)
        }
        stopHook = null
        disposeHook = null
        // Set last, so setup, changeCaptureFormat and startCapture fail their checks from here on.
        stopped = true
    }

    /**
     * Ends delivery for the current start generation.
     *
     * Returns true if the stop completed within [timeoutMs], false on timeout, failure or interruption.
     */
    fun stopCaptureWithTimeout(timeoutMs: Long): Boolean {
        require(timeoutMs > 0)
        return try {
            // Any failure of the stop future, not just a timeout, yields false.
            invalidateSession().get(timeoutMs, TimeUnit.MILLISECONDS)
            true
        } catch (error: Exception) {
            if (error is InterruptedException) Thread.currentThread().interrupt()
            false
        }
    }

    internal fun reportFrameFailure(error: Throwable) {
        // Only the first failure since the last reset triggers the hook.
        if (lastError.getAndSet(error) == null) {
            // runCatching swallows hook exceptions so the failure report itself never throws.
            runCatching { disposeHook?.invoke() }
        }
    }
}
