/*
 * Groups stateless helpers in a companion object, while subclasses supply writeRegion and whatever
 * CallFailure requires. The helpers share no state and need no call order. Only the statistics
 * snapshot reads shared data: it copies a capture session's counters while holding that session's
 * lock, so the figures it returns come from one moment. The others turn special capacity codes
 * into kotlinx channels, re-wrap credential DOM exceptions, build serialization descriptors, and
 * work with files, touch events, integers and point arrays.
 */
package app.util.coroutines

import android.graphics.RectF
import android.util.Log
import android.view.MotionEvent
import app.webrtc.capture.DropReason
import app.webrtc.capture.ExternalVideoCapturer
import app.webrtc.capture.ExternalVideoSessionSnapshot
import app.webrtc.capture.FrameState
import app.webrtc.capture.SessionStats
import app.webrtc.capture.SourceIdentity
import androidx.credentials.exceptions.domerrors.DomError
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException
import credentials.UnsupportedCredentialException
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.LinkedHashMap
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import app.rtc3.ErrorReason

abstract class ChannelHelpers : CallFailure {
    @Throws(IOException::class)
    abstract fun writeRegion(offset: Int, length: Int, region: ByteArray)
    companion object {
        // Special capacities: -1 accepts only SUSPEND and becomes capacity 1 with DROP_OLDEST. 0
        // or -2 with any other policy becomes capacity 1 with that policy. -2 with SUSPEND uses
        // Channel.BUFFERED (the default capacity).
        fun <E> createChannel(
            capacity: Int,
            onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND
        ): Channel<E> = when (capacity) {
            // conflated
            -1 -> {
                // A non-default policy makes require throw IllegalArgumentException.
                require(onBufferOverflow === BufferOverflow.SUSPEND) { "CONFLATED capacity cannot be used with non-default onBufferOverflow" }
                Channel(1, BufferOverflow.DROP_OLDEST)
            }
            0 -> {
                if (onBufferOverflow === BufferOverflow.SUSPEND) {
                    // Capacity 0 is a rendezvous channel, where each send suspends until a
                    // receiver takes the element.
                    Channel(0)
                } else {
                    Channel(1, onBufferOverflow)
                }
            }
            // Int.MAX_VALUE is the unlimited capacity, so sends never suspend.
            Int.MAX_VALUE -> Channel(Int.MAX_VALUE)
            -2 -> if (onBufferOverflow === BufferOverflow.SUSPEND) {
                Channel(Channel.BUFFERED)
            } else {
                Channel(1, onBufferOverflow)
            }
            else -> {
                // Any other capacity is passed on unchanged; for example, 5 with DROP_LATEST gives
                // Channel(5, DROP_LATEST).
                when (onBufferOverflow) {
                    BufferOverflow.SUSPEND -> Channel(capacity)
                    else -> Channel(capacity, onBufferOverflow)
                }
            }
        }

        // Returns a new exception of the same DOM type, built from the given DomError and
        // callingAppInfo. Any other exception type is thrown as UnsupportedCredentialException
        // instead of being returned.
        @Throws(UnsupportedCredentialException::class)
        fun wrapException(
            credentialsRequest: DomError,
            callingAppInfo: String,
            ex: Exception
        ): Exception = when (ex) {
            is CreatePublicKeyCredentialDomException -> CreatePublicKeyCredentialDomException(credentialsRequest, callingAppInfo)
            is GetPublicKeyCredentialDomException -> GetPublicKeyCredentialDomException(credentialsRequest, callingAppInfo)
            else -> throw UnsupportedCredentialException()
        }

        @JvmStatic
        fun describeThrowable(e: Throwable): List<String> {
            // Gives three strings in a fixed order: simple class name, toString text, and the
            // cause followed by the full stack trace.
            return listOf(
                e.javaClass.simpleName,
                e.toString(),
                "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
            )
        }

        @OptIn(InternalSerializationApi::class)
        fun buildDescriptor(
            serialName: String,
            kind: SerialKind,
            descriptors: Array<SerialDescriptor>,
            builderAction: (ClassSerialDescriptorBuilder) -> Unit
        ): SerialDescriptor {
            // Blank names and StructureKind.CLASS are rejected with IllegalArgumentException
            // before any building starts.
            require(!serialName.isBlank()) { "Blank serial names are prohibited" }
            require(kind != StructureKind.CLASS) { "For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead" }
            // The element count is read from the builder after builderAction has run.
            // createDescriptor passes a builder that no action has touched.
            return buildSerialDescriptor(serialName, kind, *descriptors) { builderAction(this) }
        }

        @OptIn(InternalSerializationApi::class)
        fun createDescriptor(
            serialName: String,
            kind: SerialKind,
            descriptors: Array<SerialDescriptor>
        ): SerialDescriptor {
            require(!serialName.isBlank()) { "Blank serial names are prohibited" }
            require(kind != StructureKind.CLASS) { "For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead" }
            // No builder action is given, so the descriptor gets no elements of its own.
            return buildSerialDescriptor(serialName, kind, *descriptors)
        }

        fun ensureParentDirectory(path: String) {
            val target = File(path)
            // parentFile is null for a path with no parent component, such as "a.txt", so nothing
            // is done.
            if (target.parentFile?.exists() == false) {
                target.parentFile?.mkdirs()
            }
        }

        fun clampInt(value: Int, min: Int, max: Int): Int {
            // The min test runs first, so when min exceeds max the result is min; clampInt(5, 10,
            // 0) returns 10.
            if (value < min) return min
            if (value > max) return max
            return value
        }

        fun snapshotStatistics(
            engine: ExternalVideoCapturer?,
            sourceHandle: SourceIdentity?
        ): ExternalVideoSessionSnapshot {
            // Without an engine the frame count is 0 and the rest of the statistics are null.
            val frames = engine?.frameCount?.get() ?: 0L
            val stats: SessionStats? = if (engine != null) {
                val stateGuard = engine.session
                // The lock is held while every counter is copied, and finally releases it even if
                // a read throws.
                stateGuard.lock.lock()
                try {
                    val observed = LinkedHashMap<FrameState, Long>()
                    for (state in FrameState.values()) {
                        // Counts are indexed by enum ordinal, so each count array needs at least
                        // as many entries as its enum has constants; LinkedHashMap keeps
                        // declaration order.
                        observed[state] = stateGuard.frameStateCounts[state.ordinal]
                    }
                    val released = LinkedHashMap<DropReason, Long>()
                    for (reason in DropReason.values()) {
                        released[reason] = stateGuard.dropReasonCounts[reason.ordinal]
                    }
                    val queueDepth = stateGuard.queueDepth
                    val bridging = if (stateGuard.bridge == null) 0 else 1
                    val queue = stateGuard.slots
                    var filled = 0
                    for (slot in queue) {
                        if (slot.filled) {
                            filled++
                        }
                    }
                    // total capacity of the buffers held by the slots
                    var total = 0L
                    for (slot in stateGuard.slots) {
                        // Slots without a buffer add 0 to the total capacity.
                        total += (slot.buffer?.capacity()?.toLong() ?: 0L)
                    }
                    var dropped = 0L
                    // Dropped is the sum of the counts for every drop reason.
                    for (count in released.values) {
                        dropped += count
                    }
                    val active = stateGuard.active
                    SessionStats(queueDepth, bridging, filled, total, dropped, active, observed, released)
                } finally {
                    stateGuard.lock.unlock()
                }
            } else {
                null
            }
            // The last error is read after the lock is released.
            val failure: Throwable? = if (engine != null) engine.lastError.get() else null
            val stateMap = stats?.reasonCounts ?: emptyMap()
            val bound = stats?.bridgeCount ?: 0
            // Any recorded error is reported as INTERNAL, whatever its type.
            val lastFailure = if (failure != null) ErrorReason.INTERNAL else null
            // Map keys are replaced by their enum constant names.
            return ExternalVideoSessionSnapshot(sourceHandle, frames, droppedFrames = stateMap.mapKeys { it.key.name }, queuedFrames = bound, frameError = lastFailure)
        }

        fun loadEmojiConsistencySet(): Set<*> {
            try {
                // The method is looked up by reflection, and any failure, such as a missing class
                // or method or a bad cast, falls through to the empty set.
                val method = Class.forName("android.text.EmojiConsistency")
                    .getMethod("getEmojiConsistencySet")
                val raw = method.invoke(null) ?: return Collections.emptySet<Int>()
                val set = raw as Set<*>
                // only a set made up entirely of int arrays is accepted
                for (element in set) {
                    // A single non-IntArray element causes the whole set to be discarded.
                    if (element !is IntArray) {
                        return Collections.emptySet<Int>()
                    }
                }
                return set
            } catch (_: Throwable) {
                return Collections.emptySet<Int>()
            }
        }

        fun isFromSource(event: MotionEvent, source: Int): Boolean {
            // Infix and binds tighter than ==, so this is true only when every bit of source is
            // set in the event's source; an event from 0x1002 matches a query for 0x2.
            return event.source and source == source
        }

        fun computeBounds(src: FloatArray): RectF {
            val bounds = RectF(
                Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY
            )
            // src holds interleaved x,y pairs; a trailing unpaired value is ignored.
            var i = 1
            while (i < src.size) {
                // Each coordinate is rounded to one decimal place: 1.26 becomes 12.6, rounds to
                // 13, and ends as 1.3.
                val x = Math.round(src[i - 1] * 10f) / 10f
                val y = Math.round(src[i] * 10f) / 10f
                if (x < bounds.left) bounds.left = x
                if (y < bounds.top) bounds.top = y
                if (x > bounds.right) bounds.right = x
                if (y > bounds.bottom) bounds.bottom = y
                i += 2
            }
            // With no points the edges stay at the infinities, and sort swaps them, giving a rect
            // from negative to positive infinity.
            bounds.sort()
            return bounds
        }
    }
}
