/*
 * Bundles many unrelated small jobs into one Runnable. run branches on kind and casts first,
 * second and third to the types that branch expects. Each creator must therefore pass matching
 * objects in that order, or run throws ClassCastException. The secondary constructor fixes kind to
 * 18, which falls into the else branch, and it is the only place scheduleCallback gets set. The
 * branches cover Dart token forwarding, emoji metadata loading, latch hand-offs, remote peer
 * stats, ICE delivery, capturer start completion and transport event scheduling.
 */
package agora.engine

import android.os.SystemClock
import app.rtc4.CallMode
import app.rtc4.ParticipantInfo
import app.rtc4.PeerConnectionSession
import app.rtc4.RemoteStreamPlayer
import app.rtc4.RtcCallCore
import session.RtcSession
import call.SessionEventTask
import com.google.android.datatransport.TransportScheduleCallback
import app.webrtc.capture.CapturerState
import app.webrtc.capture.FrameSourceInput
import app.webrtc.capture.SourceIdentity
import app.dispatch.TaskLambda
import emoji.BackgroundLoader
import emoji.ExecutorLoaderCallback
import emoji.FontMetadataLoader
import emoji.MetadataRepoLoader
import app.callbacks.CallbackAdapter
import app.media.util.MediaUtils
import loading.MetadataLoadCallback
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.withLock
import rtc.RemoteAudioState
import rtc.RemoteStateReason
import rtc.RemoteVideoState
import app.rtc3.WhipHelper
import org.apache.tika.metadata.Metadata
import org.apache.tika.parser.external.ExternalParser
import org.webrtc.EglRenderer
import org.webrtc.IceCandidate
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.VideoFileRenderer
import org.webrtc.VideoFrame
import org.webrtc.VideoTrack
import app.channel2.LayoutMessengerHolder
import app.channel2.LiveStreamTokenEvent
import io.flutter.plugin.common.MessageCodec
import qoe.CallStatsTracker
import transport.dispatch.DispatchRuntime
import selection.SelectionRequest
import selection.SelectionResult
import selection.SelectionState
import rtc.stats.RtcStatsSnapshot
import stream.WrBuffer
import com.google.android.datatransport.runtime.EventInternal
import com.google.android.datatransport.runtime.TransportContext

/**
 * Runs one of several small tasks, chosen by [kind], on the objects it was
 * created with.
 */
class SessionTask(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Int,
) : Runnable {

    /**
     * Runtime, target and event fill the three generic slots. The callback is therefore kept in
     * its own field.
     */
    constructor(
        runtime: DispatchRuntime,
        target: TransportContext,
        callback: TransportScheduleCallback?,
        event: EventInternal,
    ) : this(runtime, target, event, 18) {
        scheduleCallback = callback
    }

    /**
     * Stays null for tasks made by the primary constructor, so the else branch then reports
     * nothing.
     */
    private var scheduleCallback: TransportScheduleCallback? = null

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                val manager = first as RtcChannelManager
                val session = second as LiveStreamSession
                val event = third as LiveStreamTokenEvent
                // manager.session is read once, so both comparisons below use the same snapshot. A
                // null session drops the event.
                val current = manager.session
                // Only the still active session may ask Dart for a new token.
                if (current != null && current.generation == session.generation && current.sessionId == session.sessionId) {
                    val api = manager.eventSender
                    val suffix = api.channelPrefix
                    // A non-empty channelPrefix is appended after a dot. For example, prefix x
                    // gives the base name followed by ".x".
                    val channelName = "dev.flutter.pigeon.rtc_sdk.LiveStreamFlutterApi.onLiveStreamTokenWillExpire" +
                        (if (suffix.length > 0) ".$suffix" else "")
                    // The event is sent as a one-element list. The second argument to send
                    // receives Dart's reply.
                    BasicMessageChannel<Any?>(api.messenger, channelName, LayoutMessengerHolder.codec.value as MessageCodec<Any?>)
                        .send(listOf(event), com.pedro.library.base.e_2(channelName, 9))
                }
            }
            // Any failure, including a missing font config, reaches callback.onFailed and shuts
            // the executor down.
            1 -> {
                val loader = first as BackgroundLoader
                val callback = second as MetadataLoadCallback
                val executor = third as ThreadPoolExecutor
                try {
                    val config =
                        MediaUtils.createFontConfig(loader.context)
                            ?: throw RuntimeException(
                                "EmojiCompat font provider not available on this device.",
                            )
                    // The same metadataLoader is cast twice: to FontMetadataLoader to set its
                    // executor under its lock, and to MetadataRepoLoader to start loading. It must
                    // be both types, and the executor is set before load begins.
                    val fontLoader = config.metadataLoader as FontMetadataLoader
                    synchronized(fontLoader.lock) { fontLoader.executor = executor }
                    (config.metadataLoader as MetadataRepoLoader).load(ExecutorLoaderCallback(callback, executor))
                } catch (throwable: Throwable) {
                    callback.onFailed(throwable)
                    executor.shutdown()
                }
            }
            // Runs supplier on this thread and captures its value or its exception as a Result.
            2 -> {
                val result = first as AtomicReference<Result<Any?>>
                val supplier = second as () -> Any?
                val latch = third as CountDownLatch
                result.set(runCatching { supplier() })
                // The result is set before countDown, so a thread released from await sees it.
                latch.countDown()
            }
            // done becomes true only when invoke returns normally. The latch is released in
            // finally either way, so a waiter must read done to tell success from failure. The
            // exception itself still propagates out of run.
            3 -> {
                val task = first as TaskLambda
                val done = second as AtomicBoolean
                val latch = third as CountDownLatch
                try {
                    task.invoke()
                    done.set(true)
                } finally {
                    latch.countDown()
                }
            }
            4 -> {
                // Tika's ExternalParser runs this read of the command's metadata output in its own
                // (private) task; the same work through its public extraction patterns.
                val patterns = (first as ExternalParser).metadataExtractionPatterns
                val stream = second as InputStream
                val metadata = third as Metadata
                try {
                    // Every line is tested against every pattern, so one line can add several
                    // metadata entries.
                    stream.bufferedReader(Charsets.UTF_8).forEachLine { line ->
                        for ((pattern, name) in patterns) {
                            val matcher = pattern.matcher(line)
                            // find matches anywhere in the line, not only the whole line.
                            if (matcher.find()) {
                                // A named pattern stores its first group under that name; an
                                // unnamed one takes the name and value from its two groups.
                                if (name != null && name != "") metadata.add(name, matcher.group(1))
                                else metadata.add(matcher.group(1), matcher.group(2))
                            }
                        }
                    }
                } catch (ignored: IOException) {
                } finally {
                    // The stream is closed on every path, and a close failure is ignored.
                    try { stream.close() } catch (ignored: IOException) {}
                }
            }
            // Kinds 5 to 8 only forward their three objects, in the same order, to static methods
            // of the WebRTC classes.
            5 -> EglRenderer.j(first as EglRenderer, second as CountDownLatch, third as EglRenderer.RenderListener)
            6 -> EglRenderer.c(first as EglRenderer, second as CountDownLatch, third as EglRenderer.FrameListener)
            7 -> ScreenCapturerAndroid.a(first as ScreenCapturerAndroid, second as AtomicBoolean, third as CountDownLatch)
            8 -> VideoFileRenderer.d(first as VideoFileRenderer, second as VideoFrame.I420Buffer, third as VideoFrame)
            9 -> {
                val core = first as RtcCallCore
                val peerUserId = second as String
                val stats = third as RtcStatsSnapshot
                val listener = core.listener
                val s = listener.session as RtcSession
                // Stats delivered for a listener whose generation is no longer active are dropped
                // entirely.
                if (s.generations.isActive(listener.generation)) {
                    // A known stream id replaces the user id. Otherwise the user id itself is used
                    // and stored, so later polls resolve to the same key.
                    val peerId = s.streamUsers[peerUserId] ?: peerUserId
                    s.streamUsers.putIfAbsent(peerUserId, peerId)
                    val tr = s.qoeTracker
                    synchronized(tr.lock) {
                        // Tracking needs a tracker listener and a peer other than pendingReason.
                        // The whole update holds tr.lock, so snapshots, codecs and buffered stats
                        // change together.
                        if (tr.listener != null && peerId != tr.pendingReason) {
                            val dl = stats.downlink
                            val statsPresent =
                                CallStatsTracker.hasAnyStats(dl) || stats.rttMs != null
                            if (statsPresent) {
                                tr.peerSnapshots[peerId] = stats
                                // Any positive audio bitrate counts as this peer's first audio
                                // frame.
                                if (dl.audioBitrateKbps > 0) {
                                    tr.onFirstAudioFrame(peerId)
                                }
                                // A codec is reported only for media this peer has already
                                // delivered frames of; the other slot gets null.
                                tr.sessionStats.updateCodecs(
                                    if (peerId in tr.videoFramePeers) dl.videoCodec else null,
                                    if (peerId in tr.audioFramePeers) dl.audioCodec else null,
                                )
                                if (peerId in tr.videoFramePeers) {
                                    // Video receive stats are buffered only for peers already in
                                    // videoFramePeers.
                                    tr.bufferedStats.collectPositiveStats(CallStatsTracker.buildRecvVideoStats(dl))
                                }
                                if (peerId in tr.audioFramePeers) {
                                    tr.bufferedStats.collectPositiveStats(
                                        CallStatsTracker.toStatsMap("recvAudioBitrateKbps" to dl.audioBitrateKbps)
                                    )
                                }
                            }
                        }
                    }
                    val audioCnt = s.audioStallCounts
                    val videoCnt = s.videoStallCounts
                    val stateMap = s.remoteUserFlags
                    val nowMs = SystemClock.elapsedRealtime()
                    val framesDecoded = stats.downlink.framesDecoded
                    val extras = stats.extras
                    RtcSession.longStat("downlinkVideoBytesReceived", extras)
                    val bytesInAudio = RtcSession.longStat("downlinkAudioBytesReceived", extras)
                    val remoteAudioLevel = (extras["remoteAudioLevel"] as? Number)?.toDouble()
                    // A missing or non-numeric level stores 0.0. Other values are clamped, so 1.4
                    // becomes 1.0 and -0.2 becomes 0.0.
                    s.remoteAudioLevels[peerId] = remoteAudioLevel?.coerceIn(0.0, 1.0) ?: 0.0

                    // put returns the previous value, so the new count is stored and the old one
                    // is read in one step.
                    val framesPrev: Long? = if (framesDecoded != null) {
                        s.lastFramesDecoded.put(peerId, framesDecoded)
                    } else {
                        null
                    }
                    val framesAdvanced: Boolean? = if (framesDecoded != null) {
                        // On the first poll any positive count is progress. Later, 120 after 118
                        // is progress and 118 after 118 is not. A null count leaves the video
                        // state untouched below.
                        if (framesPrev == null) framesDecoded > 0L else framesDecoded > framesPrev
                    } else {
                        null
                    }
                    val bytesAdvancedFlag: Boolean? = if (bytesInAudio != null) {
                        val bytesInPrev = s.lastAudioBytes.put(peerId, bytesInAudio)
                        // Audio bytes follow the same rule as frames: the first positive value, or
                        // any increase, counts as progress.
                        if (bytesInPrev == null) bytesInAudio > 0L else bytesInAudio > bytesInPrev
                    } else {
                        null
                    }
                    // With a call core attached its per-peer flags decide whether video is expected.
                    val callCore = s.mediaBackend
                    // A group call needs an explicit true for the peer. A one-to-one call treats a
                    // missing entry as playing and stops only on an explicit false.
                    val isPlaying = if (callCore != null) {
                        val enabled = callCore.remoteVideoActive
                        if (callCore.isGroup()) {
                            enabled[peerId] == true
                        } else {
                            enabled[peerId] != false
                        }
                    } else if (s.callType == CallMode.GROUP) {
                        stateMap[peerId] == true
                    } else {
                        stateMap[peerId] != false
                    }
                    // Frame progress only counts while video is expected. The first frame and the
                    // playing state are then reported for the peer.
                    if (isPlaying && framesAdvanced == true) {
                        s.onFirstRemoteVideoFrame(nowMs, peerId)
                        s.onRemoteVideoPlaying(peerId)
                    } else if (isPlaying && framesAdvanced == false && s.remoteVideoStates[peerId] == RemoteVideoState.PLAYING) {
                        // Two polls in a row without decoded frames count as buffering.
                        val c = (videoCnt[peerId] ?: 0) + 1
                        videoCnt[peerId] = c
                        // Example: the first stalled poll makes the count 1 and changes nothing;
                        // the second makes it 2 and switches the peer to LOADING.
                        if (c >= 2) {
                            s.setRemoteVideoState(peerId, RemoteVideoState.LOADING, RemoteStateReason.BUFFERING_BEGIN)
                        }
                    }
                    // Unlike video, audio does not check whether it is expected; any byte progress
                    // marks it playing.
                    if (bytesAdvancedFlag == true) {
                        s.onFirstRemoteAudioFrame(nowMs, peerId)
                        s.onRemoteAudioPlaying(peerId)
                    } else if (bytesAdvancedFlag == false && s.remoteAudioStates[peerId] == RemoteAudioState.PLAYING) {
                        // Two polls in a row without new audio bytes count as buffering.
                        val c = (audioCnt[peerId] ?: 0) + 1
                        audioCnt[peerId] = c
                        if (c >= 2) {
                            s.setRemoteAudioState(peerId, RemoteAudioState.LOADING, RemoteStateReason.BUFFERING_BEGIN)
                        }
                    }
                    val dl = stats.downlink
                    val w = dl.width
                    val h = dl.height
                    // The size is reported only when both width and height are present.
                    if (w != null && h != null) s.onRemoteVideoSizeChanged(w, h, peerId)

                    // A frozen picture is suspected when packets still arrive but no frames are decoded.
                    val downlinkAdvanced = extras["rtcDownlinkPacketsAdvanced"] == true
                    // null means undecided. A verdict needs expected video, an online peer past
                    // its first frame, advancing packets and a frame count. Only then is a freeze
                    // suspected exactly when frames did not advance.
                    val freezeSuspected: Boolean? = if (
                        !isPlaying ||
                        peerId in s.offlineUsers ||
                        peerId !in s.firstVideoFrameUsers ||
                        !downlinkAdvanced ||
                        framesAdvanced == null
                    ) null else !framesAdvanced

                    // Group calls report quality and stats per remote peer and skip the local
                    // user. One-to-one calls report quality with a null peer. Any other call type
                    // reports nothing.
                    if (s.callType == CallMode.GROUP && peerId != s.userId) {
                        s.updateNetworkQuality(stats, peerId, freezeSuspected)
                        s.onStatsReport(stats, peerId)
                    } else if (s.callType == CallMode.ONE_TO_ONE) {
                        s.updateNetworkQuality(stats, null, freezeSuspected)
                    }
                }
            }
            10 -> {
                val core = first as RtcCallCore
                val participant = second as ParticipantInfo
                val player = third as RemoteStreamPlayer
                // The join is announced to the listener before the player refreshes.
                core.listener.onPeerJoin(participant.userId)
                player.refreshPlayer()
            }
            11 -> {
                val peer = first as PeerConnectionSession
                val track = second as VideoTrack
                val core = third as RtcCallCore
                // A task for a closed peer, or for a track the peer has since replaced, does
                // nothing.
                if (!peer.closed && peer.videoTrack === track) {
                    peer.setVideoEnabled(core.isRemoteVideoAllowed(peer.peerId))
                }
            }
            12 -> {
                val peer = first as PeerConnectionSession
                val safePeerId = second as String
                val candidate = third as IceCandidate
                val holder = peer.holder
                var added = false
                // release runs in finally only when acquire succeeded. A disposed holder, or a
                // failed acquire, leaves added false.
                if (holder.acquire()) {
                    try {
                        if (!holder.disposed) {
                            holder.connection.addIceCandidate(candidate)
                            added = true
                        }
                    } finally {
                        holder.release()
                    }
                }
                // A dropped candidate is logged, not thrown.
                if (!added) {
                    WhipHelper.logInfo(
                        "RtcCallCore",
                        "addIceCandidate dropped: pc holder closed for peer=$safePeerId",
                    )
                }
            }
            13 -> {
                val core = first as RtcCallCore
                val peerKey = second as String
                val evt = third as String
                val listener = core.listener
                val s = listener.session as RtcSession
                // The event task is posted only while the listener's generation is active, and it
                // runs later on the session's main handler.
                if (s.generations.isActive(listener.generation)) {
                    s.mainHandler.post(SessionEventTask(s, evt, peerKey, 2))
                }
            }
            14 -> {
                val request = first as SelectionRequest
                val selectedId = second as String
                val result = third as SelectionResult
                val state = request.owner.state as SelectionState
                val controller = state.controller
                // selectedId is stored even without an entry. The cache and the changed flag are
                // updated only with an entry, and refresh runs in both cases.
                state.selectedId = selectedId
                val entry = result.entry()
                if (entry != null) {
                    val model = controller.model
                    val index = result.index()
                    model.cache.entries.put(index, entry)
                    controller.changed = true
                }
                controller.refresh()
            }
            15 -> {
                val buffer = first as WrBuffer
                val payload = second as ByteArray
                // buffer.tag must be an OutputStream. A failed write is ignored and the task ends
                // normally.
                try {
                    (buffer.tag as OutputStream).write(payload)
                } catch (ignored: Exception) {
                }
            }
            // A null result makes this task do nothing. Otherwise the error is sent with no
            // details object.
            16 -> {
                val mr = first as MethodChannel.Result?
                val code = second as String
                val message = third as String?
                mr?.error(code, message, null)
            }
            // Completes a pending external video start. State is checked under the lock both
            // before and after the observer is told. The observer call runs outside the lock, and
            // another start or stop may replace identity meanwhile.
            17 -> {
                val capturer = first as FrameSourceInput
                val future = second as CompletableFuture<SourceIdentity>
                val identity = third as SourceIdentity
                // Stays true when stopping the sink during rollback fails.
                var stopFailed = true
                try {
                    capturer.stateLock.withLock {
                        check(capturer.state == CapturerState.STARTING && capturer.identity === identity) {
                            "External video start was superseded"
                        }
                    }
                    // started is set before notifying, so a throwing observer still gets a stop
                    // call during rollback.
                    capturer.started = true
                    capturer.observer?.onCapturerStarted(true)
                    capturer.stateLock.withLock {
                        check(capturer.state == CapturerState.STARTING && capturer.identity === identity) {
                            "External video start was superseded"
                        }
                        // RUNNING is set only if nothing superseded this start during the observer
                        // call.
                        capturer.state = CapturerState.RUNNING
                    }
                    future.complete(identity)
                } catch (t: Throwable) {
                    // The observer is told to stop only if start was reported. An unneeded stop
                    // still clears stopFailed.
                    try {
                        if (capturer.started) {
                            capturer.observer?.onCapturerStopped()
                            capturer.started = false
                        }
                        stopFailed = false
                    } catch (stopFailure: Throwable) {
                        t.addSuppressed(stopFailure)
                    }
                    // The capturer is reset only if this start still owns it, so a newer start is
                    // left alone.
                    capturer.stateLock.withLock {
                        if (capturer.state == CapturerState.STARTING && capturer.identity === identity) {
                            capturer.input.beginInput(false)
                            capturer.identity = null
                            // Example: a throwing stop leaves stopFailed true and the state
                            // FAILED. A clean or unneeded stop gives IDLE.
                            capturer.state = if (stopFailed) CapturerState.FAILED else CapturerState.IDLE
                        }
                    }
                    // The future fails with the original error, with any stop failure attached as
                    // suppressed.
                    future.completeExceptionally(t)
                }
            }
            else -> {
                // Kind 18 from the secondary constructor, and any other unmatched kind, lands here
                // and casts to the transport types.
                val runtime = first as DispatchRuntime
                val target = second as TransportContext
                val backendName = target.backendName
                val event = third as EventInternal
                val logger = DispatchRuntime.LOGGER
                try {
                    // Backends are looked up by the target's backendName. An unregistered name
                    // logs a warning and reports the error to the callback, and the event is not
                    // processed.
                    val backend = runtime.uploader.get(backendName)
                    if (backend == null) {
                        val message = "Transport backend '$backendName' is not registered"
                        logger.warning(message)
                        scheduleCallback?.onSchedule(IllegalArgumentException(message))
                    } else {
                        // The backend-decorated event is stored and its upload scheduled inside
                        // the guard's critical section, through a CallbackAdapter holding the
                        // runtime and target.
                        val decorated = backend.decorate(event)
                        runtime.guard.runCriticalSection(CallbackAdapter(runtime, target, decorated))
                        // Success is reported with null only after the critical section has
                        // returned.
                        scheduleCallback?.onSchedule(null)
                    }
                } catch (e: Exception) {
                    // Errors from lookup, processing or scheduling are logged and reported to the
                    // callback, not rethrown.
                    logger.warning("Error scheduling event " + e.message)
                    scheduleCallback?.onSchedule(e)
                }
            }
        }
    }
}
