/*
 * Accepts I420 frames from one claimed source, copies each into one of three reusable direct
 * buffers, and keeps at most one waiting frame for a consumer to take. beginInput issues a token
 * that invalidates earlier ones; submit checks that token, the frame geometry and a strictly
 * increasing microsecond timestamp, packs the planes and replaces any waiting frame; tryTakeFrame
 * hands the frame out only while its token is current and it is under 200 ms old. Tokens, the
 * waiting frame, slots and timestamps change only under lock, and submit and tryTakeFrame use
 * tryLock, answering BUSY or null instead of waiting. Dropped handles are released after
 * unlocking, and a slot returns to the pool when its buffer's release callback calls releaseSlot.
 */
package app.webrtc.capture

import app.rtc3.ErrorReason
import app.rtc3.FrameHandle
import app.rtc3.I420Buffer
import app.rtc3.SubmitResult
import buffers.wrapPlane
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLongArray
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max

internal class FramePipeline : AutoCloseable {
    /**
     * Microseconds from a monotonic source; the timestamp, range and 200 ms age checks all use
     * this unit.
     */
    private val clock: () -> Long = { System.nanoTime() / 1_000 }
    internal val lock = ReentrantLock()
    /**
     * Private identity stamped into each token from beginInput; submitFrame rejects tokens whose
     * identity is not this object, so a token from another pipeline cannot submit here.
     */
    private val ownerKey = Any()
    /**
     * Incremented on each beginInput call; the check there throws IllegalStateException rather
     * than let it pass Long.MAX_VALUE.
     */
    private var generation = 0L
    /**
     * Volatile because active and isCurrent read it without the lock, while every write happens
     * under it. Null means no source may submit.
     */
    @Volatile
    private var currentToken: SourceIdentity? = null
    @Volatile
    private var closed = false
    /**
     * Last accepted timestamp in microseconds; -1 after beginInput, so the next frame may take any
     * non-negative clock value.
     */
    private var lastTimestampUs = -1L
    /**
     * Holds one frame at most; a newer accepted frame replaces it and counts a REPLACED drop.
     */
    internal var pendingFrame: PendingFrame? = null
    /**
     * While all three buffers belong to frames not yet released, submit returns BUFFER_FULL.
     */
    internal val slots = Array(3) { BufferSlot() }
    /**
     * Indexed by DropReason ordinal, as stateCounts is by SubmitResult ordinal.
     */
    val dropCounts = AtomicLongArray(DropReason.entries.size)
    private val stateCounts = AtomicLongArray(SubmitResult.entries.size)

    // The counters under the names the session statistics read (the caller holds [lock]).
    val frameStateCounts: AtomicLongArray get() = stateCounts
    val dropReasonCounts: AtomicLongArray get() = dropCounts
    /**
     * Only 0 or 1, since pendingFrame holds a single frame.
     */
    val queueDepth: Int get() = if (pendingFrame == null) 0 else 1
    internal val bridge: PendingFrame? get() = pendingFrame
    val active: Boolean get() = currentToken != null && !closed
    private val lastError = AtomicReference<ErrorReason?>()

    /**
     * Starts a new input session: invalidates any earlier token and drops the waiting frame as
     * SOURCE_CHANGED. With claim false no token is issued, so every submit returns
     * STALE_GENERATION until a later claiming call; returns null also when closed.
     */
    fun beginInput(claim: Boolean): SourceIdentity? {
        var dropped: FrameHandle? = null
        var token: SourceIdentity? = null
        try {
            lock.withLock {
                if (closed) return null
                currentToken = null
                lastError.set(null)
                dropped = dropPending(DropReason.SOURCE_CHANGED)
                lastTimestampUs = -1L
                check(generation != Long.MAX_VALUE) { "Video input generation exhausted" }
                generation++
                if (claim) {
                    token = SourceIdentity(ownerKey)
                    currentToken = token
                }
            }
        } finally {
            // Released after unlocking, so whatever releasing does runs without the lock held.
            dropped?.release()
        }
        return token
    }

    /**
     * Counts every returned result, BUSY and INTERNAL_ERROR included, by SubmitResult ordinal; an
     * error rethrown from submitFrame is not counted.
     */
    fun submit(token: SourceIdentity, frame: I420InputFrame): SubmitResult =
        submitFrame(token, frame).also { stateCounts.incrementAndGet(it.ordinal) }

    private fun submitFrame(token: SourceIdentity, frame: I420InputFrame): SubmitResult {
        // A producer that finds the lock held by a consumer or by beginInput gets BUSY at once and
        // the frame is not copied.
        if (!lock.tryLock()) return SubmitResult.BUSY
        var slot: BufferSlot? = null
        var dropped: FrameHandle? = null
        try {
            if (closed) return SubmitResult.CLOSED
            // The identity check ties the token to this pipeline, and the reference check rejects
            // tokens from an earlier beginInput.
            if (token.identity !== ownerKey || token !== currentToken) return SubmitResult.STALE_GENERATION
            val bufferSize = computeBufferSize(frame) ?: return SubmitResult.INVALID_ARGUMENT
            val receivedAtUs = clock()
            // Forces strictly increasing timestamps: if the clock returns 1000 again after an
            // accepted 1000, this frame gets 1001.
            val timestampUs = max(receivedAtUs, lastTimestampUs + 1)
            if (
                receivedAtUs < 0 ||
                receivedAtUs > Long.MAX_VALUE / 1_000 ||
                timestampUs < 0 ||
                timestampUs > Long.MAX_VALUE / 1_000 ||
                timestampUs <= lastTimestampUs
            ) return SubmitResult.STALE_TIMESTAMP
            // slot is assigned before it is marked in use, so any failure from here on returns it
            // to the pool through the catch blocks.
            slot = slots.firstOrNull { !it.inUse } ?: return SubmitResult.BUFFER_FULL
            slot.inUse = true
            // Reuses the slot's buffer when it is large enough, else allocates a new direct buffer
            // and keeps it in the slot for later frames.
            val buffer = slot.buffer.takeIf { it != null && it.capacity() >= bufferSize }
                ?: ByteBuffer.allocateDirect(bufferSize).also { slot.buffer = it }
            // Chroma planes are half size rounded up: a 5x3 frame gives 3x2 chroma, Y 15 bytes, U
            // and V 6 each, 27 in all, matching computeBufferSize.
            val chromaWidth = (frame.width + 1) / 2
            val chromaHeight = (frame.height + 1) / 2
            val yPlaneSize = frame.width * frame.height
            val uvPlaneSize = chromaWidth * chromaHeight
            // The planes lie back to back as Y, U, V with no row padding, which is why the
            // I420Buffer strides below are width and chromaWidth.
            val yBuffer = slice(buffer, 0, yPlaneSize)
            val uBuffer = slice(buffer, yPlaneSize, uvPlaneSize)
            val vBuffer = slice(buffer, yPlaneSize + uvPlaneSize, uvPlaneSize)
            copyPlane(frame.y, frame.strideY, yBuffer, frame.width, frame.height)
            copyPlane(frame.u, frame.strideU, uBuffer, chromaWidth, chromaHeight)
            copyPlane(frame.v, frame.strideV, vBuffer, chromaWidth, chromaHeight)
            val returnedSlot = slot
            require(frame.width > 0) { "width must be > 0" }
            require(frame.height > 0) { "height must be > 0" }
            // The last argument runs when the buffer is released and frees the slot; until then
            // the slot stays in use even after the frame leaves pendingFrame.
            val buffer2 = I420Buffer(
                frame.width,
                frame.height,
                wrapPlane(yBuffer),
                wrapPlane(uBuffer),
                wrapPlane(vBuffer),
                frame.width,
                chromaWidth,
                chromaWidth,
                { releaseSlot(returnedSlot) },
            )
            val wrapped = PendingFrame(
                token,
                FrameHandle(buffer2, frame.rotation, timestampUs * 1_000, null),
                receivedAtUs,
            )
            // The previous frame is only detached here; its handle is released in finally, after
            // unlocking.
            dropped = dropPending(DropReason.REPLACED)
            pendingFrame = wrapped
            lastTimestampUs = timestampUs
            // Clearing slot hands it to the buffer's release callback, so the catch blocks no
            // longer free it.
            slot = null
            return SubmitResult.ACCEPTED
        } catch (_: RuntimeException) {
            // releaseSlot takes the lock again, which the reentrant lock allows while it is held
            // here.
            slot?.let { releaseSlot(it) }
            return SubmitResult.INTERNAL_ERROR
        } catch (error: Throwable) {
            slot?.let { releaseSlot(it) }
            throw error
        } finally {
            // Unlocking first means that releasing the dropped handle, and any releaseSlot it
            // triggers, runs without this lock held.
            lock.unlock()
            dropped?.release()
        }
    }

    /**
     * Returns the waiting frame, or null when the lock is busy, nothing waits, or the frame had to
     * be dropped; a frame is handed out at most once.
     */
    fun tryTakeFrame(): FrameLease? {
        if (!lock.tryLock()) return null
        var dropped: FrameHandle? = null
        try {
            val pending = pendingFrame ?: return null
            var fresh = !closed && pending.token === currentToken
            // Age must be non-negative and under 200_000 microseconds; a clock reading earlier
            // than receivedAtUs also counts as not fresh.
            fresh = fresh && clock().let { now ->
                now >= pending.receivedAtUs && now - pending.receivedAtUs < 200_000L
            }
            if (!fresh) {
                // A frame from a closed pipeline or a replaced token counts as SOURCE_CHANGED;
                // only a current but too old frame counts as STALE_FRAME.
                dropped = dropPending(if (closed || pending.token !== currentToken) DropReason.SOURCE_CHANGED else DropReason.STALE_FRAME)
            } else {
                pendingFrame = null
                // The handle now belongs to the lease, so this pipeline no longer drops or
                // releases it.
                return FrameLease(pending.frame, SlotReleaser(this, pending, 0), SlotReleaser(this, pending, 1))
            }
        } finally {
            lock.unlock()
        }
        dropped?.release()
        return null
    }

    /**
     * A second call returns at once. Afterwards beginInput returns null, submit returns CLOSED,
     * and free slots lose their buffers.
     */
    override fun close() {
        var dropped: FrameHandle? = null
        try {
            lock.withLock {
                if (closed) return
                closed = true
                currentToken = null
                lastError.set(null)
                dropped = dropPending(DropReason.SOURCE_CHANGED)
                // Slots still in use keep their buffers until releaseSlot, which drops the buffer
                // once closed is set.
                slots.forEach { slot -> if (!slot.inUse) slot.buffer = null }
            }
        } finally {
            dropped?.release()
        }
    }

    /**
     * Called from a buffer's release callback and from submit's failure paths; the lock makes the
     * inUse change visible to slot selection in submitFrame.
     */
    fun releaseSlot(slot: BufferSlot) {
        lock.withLock {
            slot.inUse = false
            if (closed) slot.buffer = null
        }
    }

    /** Whether the frame's token is still the current one. */
    fun isCurrent(pending: PendingFrame): Boolean = !closed && pending.token === currentToken

    /** Whether the frame is younger than 200 ms by a clock that did not go backwards. */
    fun isFresh(pending: PendingFrame): Boolean = clock().let { now ->
        now >= pending.receivedAtUs && now - pending.receivedAtUs < 200_000L
    }

    /**
     * Caller holds the lock and must release the returned handle.
     */
    private fun dropPending(reason: DropReason): FrameHandle? {
        // Nothing is counted when no frame was waiting.
        val dropped = pendingFrame ?: return null
        pendingFrame = null
        dropCounts.incrementAndGet(reason.ordinal)
        return dropped.frame
    }

    private companion object {
        /**
         * Returns the packed I420 byte count, or null when sides fall outside 1..4096, the area
         * exceeds 4096*2160, rotation is not 0, 90, 180 or 270, or a plane is too short. For
         * 1920x1080: 2,073,600 Y bytes plus 2*960*540 chroma gives 3,110,400.
         */
        fun computeBufferSize(frame: I420InputFrame): Int? {
            val width = frame.width
            val height = frame.height
            if (width !in 1..4096 || height !in 1..4096 || width.toLong() * height.toLong() > 4096L * 2160L || frame.rotation !in setOf(0, 90, 180, 270)) return null
            val chromaWidth = (width.toLong() + 1L) / 2L
            val chromaHeight = (height.toLong() + 1L) / 2L
            // Computed in Long so the sum cannot overflow before the Int.MAX_VALUE check.
            val byteCount = width.toLong() * height.toLong() + chromaWidth * chromaHeight * 2L
            if (byteCount > Int.MAX_VALUE.toLong() || !fitsInPlane(width.toLong(), frame.y, frame.strideY, height.toLong())
                || !fitsInPlane(chromaWidth, frame.u, frame.strideU, chromaHeight)
                || !fitsInPlane(chromaWidth, frame.v, frame.strideV, chromaHeight)
            ) return null
            return byteCount.toInt()
        }

        /**
         * The last row needs only width bytes, not a full stride: width 5, stride 8, height 3
         * needs 2*8+5 = 21 bytes from the input's position.
         */
        fun fitsInPlane(width: Long, input: ByteBuffer, stride: Int, height: Long): Boolean =
            stride.toLong() >= width && (height - 1L) * stride + width <= input.remaining()

        fun copyPlane(source: ByteBuffer, sourceStride: Int, destination: ByteBuffer, rowBytes: Int, rows: Int) {
            // Works on a duplicate so the caller's buffer keeps its position and limit; copying
            // starts at the source's current position.
            val buffer = source.duplicate()
            val start = buffer.position()
            repeat(rows) { row ->
                buffer.limit(source.limit())
                buffer.position(start + row * sourceStride)
                // Narrowing the limit to one row makes put copy rowBytes and skip the stride
                // padding.
                buffer.limit(buffer.position() + rowBytes)
                destination.put(buffer)
            }
            // flip sets the limit to the bytes written and the position to 0, so the plane reads
            // from its start when wrapped.
            destination.flip()
        }

        /**
         * Returns a zero-based view of length bytes at offset that shares content with buffer and
         * leaves its position and limit untouched.
         */
        fun slice(buffer: ByteBuffer, offset: Int, length: Int): ByteBuffer =
            buffer.duplicate().apply {
                position(offset)
                limit(offset + length)
            }.slice()
    }
}
