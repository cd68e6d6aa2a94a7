/*
 * Bundles many small callbacks into one invokable object. The integer kind picks a branch, and
 * that branch casts the two untyped arguments to the types it needs, so each kind must be paired
 * with arguments of the matching types or invoke fails with a cast exception. Most branches
 * forward work to another object: a Flutter message channel, an executor, a handler, a frame
 * pipeline or the call core. Four branches compute and return a value: the publisher check, the
 * remote audio, the serializer descriptor and the JSON name map. Kind 7 folds one stats snapshot
 * into the call stats tracker, and kinds outside 0 to 14 run the credential-response branch.
 */
package app.call.ui

import android.os.SystemClock
import androidx.lifecycle.t0_2
import app.audio2.RemoteAudioFactory
import app.call.ui2.MainThreadRunner
import app.channel2.MessengerChannelApi
import app.channel2.ToneKind
import app.dispatch.DispatchLambda
import app.dispatch.ExecutorTask
import app.rtc2.SdpMapper
import app.rtc3.DeferredTask
import app.rtc3.ExecutorHolder as WorkerExecutorHolder
import app.rtc3.WhipClient
import app.rtc4.CallMode
import app.rtc4.CaptureGlCallbackTargets
import app.rtc4.PeerConnectionSession
import app.rtc4.RoomPublishController
import app.rtc4.RtcCallCore
import app.rtc4.RtcSessionVideoConfig
import app.webrtc.capture.BufferSlot
import androidx.credentials.GetCredentialResponse
import controller.ResultController
import androidx.credentials.CredentialManagerCallback
import handler.ResultHandler
import app.webrtc.capture.FrameEvent
import app.webrtc.capture.FrameHandler
import app.webrtc.capture.FramePipeline
import app.webrtc.capture.SourceSnapshot
import com.pedro.library.base.e_2
import com.signify.hue.flutterreactiveble.d_2
import io.flutter.plugin.common.BasicMessageChannel
import java.util.LinkedHashMap
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNames
import java.util.TreeMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.webrtc.AudioTrack
import qoe.CallStatsTracker
import qoe.MultiFieldRecord
import qoe.QoeRuntime2
import qoe.QoeUtil
import qoe.SamplePlan
import render.DispatchTask
import rtc.stats.RtcStatsSnapshot

/**
 * Shared callback body: [kind] selects the action that runs on [firstArg] and [secondArg].
 */
class ActionTask(
    val kind: Int,
    val firstArg: Any?,
    val secondArg: Any?
) : () -> Any? {

    /**
     * Stores value as firstArg and the enum serializer as secondArg, matching the casts in branch
     * 8.
     */
    constructor(kind: KSerializer<*>, value: String) : this(8, value, kind)
    /**
     * Builds a kind 2 task over the two callback-target holders; the call core argument is
     * accepted but not stored.
     */
    constructor(
        scheduler: CaptureGlCallbackTargets?,
        callback: CaptureGlCallbackTargets?,
        @Suppress("UNUSED_PARAMETER") core: RtcCallCore
    ) : this(2, scheduler, callback)

    override fun invoke(): Any? {
        when (kind) {
            // Sends the string and the tone kind as a two-element list on the presentation-context
            // channel; when no Flutter API is registered nothing is sent.
            0 -> {
                val holder = firstArg as String
                val format = secondArg as ToneKind
                val binding = PresentationState.flutterApi
                if (binding != null) {
                    val codec = SdpMapper(27)
                    // The channel name gains a dot and the prefix only when the prefix is
                    // non-empty: prefix "p" gives the base name followed by ".p", while an empty
                    // prefix leaves the base name unchanged.
                    val channelName = "dev.flutter.pigeon.rtc_sdk.PresentationFlutterApi.onPresentationContextChanged" +
                        if (binding.prefix.length > 0) ".${binding.prefix}" else ""
                    val dispatcher = BasicMessageChannel<Any?>(binding.messenger, channelName, MessengerChannelApi.codec.value as io.flutter.plugin.common.MessageCodec<Any?>)
                    dispatcher.send(listOf(holder, format), e_2(codec, channelName, 11))
                }
            }
            // Applies the video configuration to the call core directly, on whatever thread
            // invokes this task.
            1 -> {
                (firstArg as RtcCallCore).applyVideoConfig(secondArg as RtcSessionVideoConfig)
            }
            // Walks the processors and then the observers of the first holder, then the same two
            // lists of the second holder, skipping whichever holder is null.
            2 -> {
                val first = firstArg as CaptureGlCallbackTargets?
                val second = secondArg as CaptureGlCallbackTargets?
                if (first != null) {
                    for (item in first.processors) {
                        if (item != null) {
                            throw ClassCastException()
                        }
                        try {
                            throw NullPointerException()
                        } catch (error: Throwable) {
                            Result.failure<Unit>(error)
                        }
                    }
                }
                if (first != null) {
                    for (item in first.observers) {
                        if (item != null) {
                            throw ClassCastException()
                        }
                        try {
                            throw NullPointerException()
                        } catch (error: Throwable) {
                            Result.failure<Unit>(error)
                        }
                    }
                }
                if (second != null) {
                    for (item in second.processors) {
                        if (item != null) {
                            throw ClassCastException()
                        }
                        try {
                            throw NullPointerException()
                        } catch (error: Throwable) {
                            Result.failure<Unit>(error)
                        }
                    }
                }
                if (second != null) {
                    for (item in second.observers) {
                        if (item != null) {
                            throw ClassCastException()
                        }
                        try {
                            throw NullPointerException()
                        } catch (error: Throwable) {
                            Result.failure<Unit>(error)
                        }
                    }
                }
            }
            // Countdown join: the callback fires only on the decrement that takes the shared
            // counter to exactly zero, so a counter started at 3 fires on the third invocation;
            // later invocations drive it negative and never fire again.
            3 -> {
                val counter = firstArg as AtomicInteger
                val callback = secondArg as t0_2
                if (counter.decrementAndGet() == 0) {
                    callback.invoke()
                }
            }
            // Compares by reference identity, so a different client object counts as not current
            // even if its content is equal; the stopped flag is read before the lock is taken.
            4 -> {
                val controller = firstArg as RoomPublishController
                val request = secondArg as WhipClient
                // True only while the controller is running and still holds this publisher.
                return if (controller.stopped.get()) false else {
                    synchronized(controller.publisherLock) {
                        controller.publisher === request
                    }
                }
            }
            // Returns the remote audio object built from the session's holder and the given track,
            // so callers use this kind for its result.
            5 -> {
                val connection = firstArg as PeerConnectionSession
                val values = secondArg as AudioTrack
                return RemoteAudioFactory.createRemoteAudio(connection.holder, values, true)
            }
            // Does not act now: it posts a DeferredTask of kind 18, carrying the core and the
            // second argument, to the core's main handler, so the work runs later on that
            // handler's thread.
            6 -> {
                (firstArg as RtcCallCore).mainHandler.post(DeferredTask(18, firstArg, secondArg))
            }
            7 -> {
                val generation = firstArg as CallStatsTracker
                val binding = secondArg as RtcStatsSnapshot
                // Stats are folded under the tracker lock; a finished window yields a plan that is dispatched after the lock is released.
                var samplePlan: SamplePlan? = null
                synchronized(generation.lock) {
                    // With no listener attached, the whole snapshot is ignored, including the
                    // freeze totals and all window bookkeeping.
                    generation.listener?.let { sink ->
                        val session = generation.sessionStats
                        val uplink = binding.uplink
                        // A codec is reported only for media that is both enabled and currently
                        // flowing; otherwise null is passed for that slot. For example, video
                        // enabled at 0 kbps gives a null video codec.
                        val activeVideo = generation.videoEnabled && uplink.videoBitrateKbps > 0
                        val activeAudio = generation.audioEnabled && uplink.audioBitrateKbps > 0
                        session.setCodecs(
                            if (activeVideo) uplink.videoCodec else null,
                            if (activeAudio) uplink.audioCodec else null,
                        )
                        val downlink = binding.downlink
                        // Downlink codecs count only when at least one peer has delivered frames
                        // of that media and the downlink bitrate is positive.
                        val activeDownlinkVideo = !generation.videoFramePeers.isEmpty() && downlink.videoBitrateKbps > 0
                        val activeDownlinkAudio = !generation.audioFramePeers.isEmpty() && downlink.audioBitrateKbps > 0
                        session.setCodecs(
                            if (activeDownlinkVideo) downlink.videoCodec else null,
                            if (activeDownlinkAudio) downlink.audioCodec else null,
                        )
                        val current = generation.buildAggregateStats(binding)
                        // Media is marked connected once any uplink or aggregated bitrate in this
                        // snapshot is positive.
                        if (uplink.videoBitrateKbps > 0 || uplink.audioBitrateKbps > 0 ||
                            (current?.videoBitrateKbps ?: 0) > 0 || (current?.audioBitrateKbps ?: 0) > 0
                        ) {
                            generation.markMediaConnected()
                        }
                        val audioAgg = generation.aggregateStats(generation.audioSamples, current).total
                        // Freeze durations accumulate across snapshots, and a missing value adds
                        // 0.
                        generation.audioFreezeTotalMs += audioAgg.audioFreezeMs ?: 0L
                        generation.videoFreezeTotalMs += audioAgg.videoFreezeMs ?: 0L
                        val nowMs = SystemClock.elapsedRealtime()
                        val previousSnapshotMs = generation.lastSnapshotMs
                        // The sampling interval comes from the current QoE policy under its own
                        // lock. It defaults to 5000 ms when there is no engine, policy, client or
                        // interval, and a negative value is clamped to 0.
                        val rawWindow = synchronized(QoeRuntime2.lock) {
                            QoeRuntime2.engine?.currentPolicy()?.client?.sampleIntervalMs
                        } ?: 5000L
                        val activeWindowMs = if (rawWindow < 0L) 0L else rawWindow
                        val cachedWindowMs = generation.lastWindowMs
                        // A jittered window chosen earlier is reused until the next window closes,
                        // so the jitter stays fixed within one window; a fresh one is drawn only
                        // when none is cached.
                        val windowMs = cachedWindowMs ?: QoeUtil.withJitter(activeWindowMs, generation.defaultMode.sampling())
                        // The first snapshot, meaning no previous snapshot time and a positive
                        // window, opens the first window. It stores the time, draws the next
                        // jittered window, aggregates the remote samples once and starts the
                        // sample window if none is open.
                        val currentSlot = previousSnapshotMs == null && windowMs > 0L
                        generation.aggregateStats(generation.transportSamples, current).also { agg ->
                            val transportAgg = agg
                            if (currentSlot) {
                                generation.lastSnapshotMs = nowMs
                                generation.lastWindowMs = QoeUtil.withJitter(activeWindowMs, generation.defaultMode.sampling())
                                generation.aggregateStats(generation.remoteSamples, current)
                                if (generation.sampleWindow.windowStartMs == null) {
                                    generation.sampleWindow.windowStartMs = nowMs
                                }
                            }
                            // On the first snapshot there is no earlier sample to compare against,
                            // so empty transport deltas are used instead of the worst aggregated
                            // deltas.
                            val transportDeltas = if (currentSlot) CallStatsTracker.EMPTY_PAIR else transportAgg.worst
                            val outboundRttMs = binding.rttMs
                            val inboundRtts = generation.peerSnapshots.values.mapNotNull { it.rttMs }
                            // RTT candidates are the local round-trip time when known, followed by
                            // every peer's non-null RTT; local 40 ms with peers at 55 and null
                            // gives [40, 55].
                            val rttCandidates =
                                ((if (outboundRttMs != null) listOf(outboundRttMs) else emptyList()) + inboundRtts).toList()
                            val sample = CallStatsTracker.buildRtcStats(
                                binding, current, transportDeltas, rttCandidates,
                                generation.peakMetric(binding, "downlinkJitterMs"),
                                generation.peakMetric(binding, "audioDownlinkJitterMs"),
                                generation.peakMetric(binding, "videoDownlinkJitterMs"),
                            )
                            val payload = sample.toMutableMap()
                            // Per-track stats are buffered only after media has been marked
                            // connected, which may have happened just above for this same
                            // snapshot.
                            if (generation.mediaConnected) {
                                generation.bufferedStats.collectPositiveStats(generation.buildTrackStats(binding, current))
                            }
                            // The session records the sample before the connection-state and route
                            // fields are merged into the payload.
                            session.record(payload)
                            payload.putAll(generation.connectionState.currentValues())
                            // When the snapshot yields a route hint, its fields are added to the
                            // payload and the local media path is updated from it.
                            with(QoeRuntime2) { binding.routeHint() }?.let { routeInfo ->
                                payload.putAll(routeInfo.toMap())
                                generation.updateMediaPath("local", routeInfo, null)
                            }
                            // Every snapshot is accumulated into the window; the last flag is
                            // false only for the first snapshot.
                            generation.sampleWindow.accumulate(payload, nowMs, !currentSlot)
                            if (!currentSlot) {
                                val explicitWindowMs = windowMs
                                // With a positive window, no summary is built until the window has
                                // run its full length. With windowMs 5000, start 10000 and now
                                // 13000, elapsed is 3000, so return@let leaves the listener block
                                // and nothing is emitted. A missing start counts as 0 elapsed. A
                                // window of 0 builds a summary on every snapshot after the first.
                                if (explicitWindowMs > 0L) {
                                    val windowStartMs = generation.sampleWindow.windowStartMs
                                    val elapsedMs = if (windowStartMs == null) 0L else kotlin.math.max(nowMs - windowStartMs, 0L)
                                    if (elapsedMs < explicitWindowMs) {
                                        return@let
                                    }
                                }
                                // A null sample from the window yields no summary. Otherwise the
                                // summary receives connection-state values at now, then current
                                // values, so current values win on a shared key, and the window
                                // bookkeeping is reset for the next period.
                                generation.sampleWindow.buildSample(nowMs, 0L, false)?.toMutableMap()?.let { summary ->
                                    summary.putAll(generation.connectionState.valuesAt(nowMs))
                                    summary.putAll(generation.connectionState.currentValues())
                                    generation.lastSnapshotMs = nowMs
                                    generation.lastWindowMs = QoeUtil.withJitter(activeWindowMs, generation.defaultMode.sampling())
                                    if (generation.sampleWindow.windowStartMs == null) {
                                        generation.sampleWindow.windowStartMs = nowMs
                                    }
                                    val remoteAgg = generation.aggregateStats(generation.remoteSamples, current)
                                    // In summary-only mode the summary is emitted directly while
                                    // the tracker lock is still held; in any other mode it goes
                                    // into a plan together with per-peer remote stats.
                                    val summaryOnly = synchronized(QoeRuntime2.lock) {
                                        QoeRuntime2.engine?.currentPolicy()?.client?.sampleMode
                                    } == MultiFieldRecord.SUMMARY_ONLY

                                    if (summaryOnly) {
                                        sink.emit(summary)
                                    } else {
                                        samplePlan = SamplePlan(
                                            sink,
                                            summary,
                                            if (generation.topology != CallMode.GROUP) emptyList() else TreeMap(generation.peerSnapshots)
                                                .mapNotNull { (key, snapshot) ->
                                                    val raw = if (CallStatsTracker.hasAnyStats(snapshot.downlink)) snapshot.downlink else null
                                                    if (raw == null) return@mapNotNull null
                                                    generation.buildRemoteStats(
                                                        key, snapshot,
                                                        remoteAgg.bySource[CallStatsTracker.remoteKey(key)],
                                                        summary["sampleWindowMs"] as? Long
                                                    )
                                                },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // The plan is dispatched to the shared worker pool only after the tracker lock is
                // released, carrying the name of the connection state read at that point.
                samplePlan?.let {
                    val callState = generation.connectionHelper.currentState().name
                    val task = d_2(it, generation, callState, 11)
                    val executor = WorkerExecutorHolder.workerPool
                    val wrapped = DispatchLambda(task, 26)
                    val started = AtomicBoolean()
                    val result = AtomicReference<Any?>()
                    executor.execute(d_2(started, result, wrapped, 5))
                }
            }
            // Only the serializer is used here; the string stored as firstArg does not affect the
            // result.
            8 -> {
                val module = secondArg as KSerializer<*>
                // The serializer's descriptor: its overriding descriptor when it has one,
                // otherwise an enum descriptor with one element per constant name.
                return module.descriptor
            }
            // Runs the credential callback, wrapped in an ExecutorTask, on the supplied executor;
            // this task only schedules that work.
            9 -> {
                val surface = firstArg as Executor
                val command = secondArg as CredentialManagerCallback<*, *>
                surface.execute(ExecutorTask(12, command))
            }
            // Maps each alternative JSON name to the index of the element that declares it,
            // visiting elements 0 through elementsCount minus 1; a descriptor with no elements
            // skips the loop. The Json instance is cast but not otherwise used.
            10 -> {
                val aggregate = firstArg as SerialDescriptor
                @Suppress("UNUSED_VARIABLE")
                val bindingCtx = secondArg as Json
                val indexByName = LinkedHashMap<String, Int>()
                var index = 0
                val step = 1
                val lastIndex = aggregate.elementsCount - 1
                if (lastIndex >= 0) {
                    while (true) {
                        val current = index
                        val namesAnnotations = ArrayList<Any?>()
                        for (annotation in aggregate.getElementAnnotations(current)) {
                            if (annotation is JsonNames) {
                                namesAnnotations.add(annotation)
                            }
                        }
                        // Only an element with exactly one JsonNames annotation contributes; with
                        // none, or more than one, singleOrNull gives null and the element is
                        // skipped. For example, element 1 annotated with names a and b adds a→1
                        // and b→1, and the element's own name is not added.
                        val ann = namesAnnotations.singleOrNull() as JsonNames?
                        if (ann != null) {
                            ann.names.forEach { innerAggregate ->
                                val target = if (aggregate.kind == SerialKind.ENUM) "enum value" else "property"
                                // A name may belong to only one element. If elements 0 and 2 both
                                // claim "id", the second claim throws a SerializationException naming both elements.
                                if (indexByName.containsKey(innerAggregate)) {
                                    throw SerializationException(
                                        "The suggested name '$innerAggregate' for $target ${aggregate.getElementName(current)} is already one of the names for $target " +
                                            "${aggregate.getElementName(indexByName[innerAggregate]!!)} in $aggregate"
                                    )
                                }
                                indexByName[innerAggregate] = current
                            }
                        }
                        if (index == lastIndex) break
                        index += step
                    }
                }
                // When no names were collected, the shared empty map is returned instead.
                return if (indexByName.isEmpty()) emptyMap<String, Int>() else indexByName
            }
            // Hands the credential response to the controller's own executor inside a DispatchTask
            // of kind 5, so the handling runs there rather than here.
            11 -> {
                val connection = firstArg as ResultController
                val event = secondArg as GetCredentialResponse
                connection.executor().execute(DispatchTask(5, connection, event))
            }
            // Returns the buffer slot to the frame pipeline.
            12 -> {
                (firstArg as FramePipeline).releaseSlot(secondArg as BufferSlot)
            }
            13 -> {
                val callback = firstArg as FrameHandler
                val errors = secondArg as FrameEvent
                callback.onFrame(errors)
            }
            // Passes the source snapshot to the handler's callback property, whereas kind 13 calls
            // onFrame.
            14 -> {
                val callback = firstArg as FrameHandler
                val errors = secondArg as SourceSnapshot
                callback.callback.invoke(errors)
            }
            else -> {
                val connection = firstArg as ResultHandler
                val event = secondArg as GetCredentialResponse
                connection.executor().execute(DispatchTask(14, connection, event))
            }
        }
        // Branches that do not return early give Unit.
        return Unit
    }
}
