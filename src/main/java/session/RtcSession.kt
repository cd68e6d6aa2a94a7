/*
 * Holds the state of one RTC call on Android and drives its life: start clears the per-call state,
 * opens a QoE session, prepares an RtcCallCore without signaling, then resolves the signaling URL
 * through the proxy in a coroutine and connects. Backend callbacks (stats reports, first frames,
 * size and state changes) come in through the methods here, which compare each value against the
 * stored one and pass only changes on to the engine behind eventSink through
 * RtcEngine.dispatchEvent. The counters connectGeneration, stopGeneration, callGeneration and the
 * GenerationTracker let results that arrive late, or that come from a replaced backend, be
 * recognized and dropped. stop tears the backend down and clears the room state, while
 * onSessionEnded turns active off at most once per start, stops the duration ticker and posts
 * onLeaveChannel.
 */
package session

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.media3.PeerEventHandler
import app.bridge2.DelegatingAdapter
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.audio2.MediaSessionCore
import subtitle.MediaSupport
import app.utils.MediaUtils
import app.rtc3.QoeSignalMode
import app.rtc3.ResolveNodeTask
import kotlinx.coroutines.withContext
import org.webrtc.EglBase
import qoe.QoeAutoInit
import qoe.QoeSessionParams
import qoe.JsonBatchWriter
import app.dispatch.DispatchLambda
import qoe.CallStatsTracker
import qoe.QoeRuntime2
import render.FrameCounter
import render.FrameCounterRegistry
import render.FrameCounterSnapshot
import render.RtcTarget
import render.RenderRate
import render.RenderRateState
import rtc.AppIds
import rtc.AudioDeviceSupport
import app.rtc4.ConnectionState
import app.rtc4.RtcCallCore
import app.rtc4.RtcCallCoreConfig
import app.rtc4.CallMode
import app.rtc4.CallType
import app.rtc4.RtcSessionCoreConfig
import app.rtc4.SessionMediaOptions
import app.rtc4.RtcSessionVideoConfig
import app.rtc4.ValueMapper
import app.rtc4.VideoSinkAdapter
import app.rtc3.ErrorCodes
import rtc.LocalAudioReason
import rtc.LocalAudioState
import rtc.LocalVideoReason
import rtc.LocalVideoState
import rtc.NetworkQuality
import rtc.RemoteAudioState
import rtc.RemoteStateReason
import rtc.RemoteVideoState
import rtc.RtcEngine
import app.rtc3.WebRtcInitializer
import rtc.RtcStatsReport
import rtc.ScreenShareState
import app.rtc3.WhipHelper
import capture.SnapshotSource
import proxy.ProxyConfig
import app.webrtc.capture.FrameSource2
import app.webrtc.capture.Phase
import kotlinx.coroutines.DisposableHandle
import app.webrtc.capture.VideoSourceController
import rtc.stats.RtcStatsSnapshot
import sync.OnceFlag
import util.GenerationTracker

/**
 * Reads the context, vhost, default call type and signaling URL prefix and suffix from config;
 * coroutine work and video-source callbacks are routed onto the main thread.
 */
class RtcSession(val config: RtcSessionCoreConfig) {
    /**
     * Cleared by stop together with the other screen-capture fields.
     */
    @Volatile
    var screenCaptureGranted: Boolean = false
    var screenShareSession: SnapshotSource? = null
    /**
     * Makes maybeReportJoinSuccess report only once; start and onSessionEnded set it back to
     * false.
     */
    var joinReported: Boolean = false
    /**
     * first tells whether a screen source is wanted, and second is called once with the outcome
     * when onVideoSourceStateChanged sees the source settle or fail; stop drops it without calling
     * it.
     */
    var pendingStartCallback: Pair<Boolean, (Boolean) -> Unit>? = null
    /**
     * Set by start. onSessionEnded acts only while it is true and then clears it, so the leave
     * event is posted at most once per start. The connect coroutine also checks it after its
     * suspension.
     */
    var active: Boolean = false

    /**
     * When true, startCallCore skips the camera permission check and hands the flag to the call
     * core and its video source.
     */
    @Volatile
    var externalVideoSource: Boolean = false
    /**
     * Both this flag and mediaReady must be true before maybeReportJoinSuccess reports the join.
     */
    var signalingReady: Boolean = false
    var mediaReady: Boolean = false
    var lastStatusCode: Int? = null
    /**
     * Counted up once a second by durationTicker after the join, then reported as the duration in
     * onLeaveChannel and set back to zero.
     */
    var callDurationSeconds: Long = 0L
    var durationTicker: Runnable? = null

    @Volatile
    var screenSharing: Boolean = false
    /**
     * Coroutine that resolves the signaling URL and connects; a new start or a stop cancels it.
     */
    var connectJob: Job? = null
    /** The owner session's adapter; its delegate (engine) is the app.rtc3.RtcSession the events go to. */
    @JvmField
    var listener: DelegatingAdapter? = null

    /** [listener] as the event dispatch reads it. */
    val eventSink: DelegatingAdapter? get() = listener
    /**
     * Current call core. It is compared by identity (===) to tell whether a CallAttempt or a
     * callback still belongs to the live backend.
     */
    var mediaBackend: RtcCallCore? = null
    /**
     * Created on the first startCallCore and reused by every later attempt.
     */
    var eglBase: EglBase? = null
    var firstLocalAudioSent: Boolean = false
    var firstLocalVideoSent: Boolean = false
    var roomId: String? = null
    var userId: String? = null
    var lastUserId: String? = null
    var networkStatus: NetworkQuality? = null
    var localAudioState: LocalAudioState? = null
    var localAudioReason: LocalAudioReason? = null
    var localVideoState: LocalVideoState? = null
    var localVideoReason: LocalVideoReason? = null
    var cameraEnabled: Boolean = false
    /**
     * The setter has a different JVM name; setConnectionState is the path that also updates QoE
     * and dispatches the event.
     */
    @set:JvmName("assignConnectionState")
    var connectionState: ConnectionState? = null
    var screenShareState: ScreenShareState? = null
    var statsBaseline: Long? = null
    var reconnectCount: Int = 0

    @Volatile
    var disposed: Boolean = false
    /** [disposed], [coroutineScope] and [videoSourceController] as the session release names them. */
    var released: Boolean
        get() = disposed
        set(value) { disposed = value }
    val scope: CoroutineScope get() = coroutineScope
    val reconnectManager: VideoSourceController get() = videoSourceController
    var screenCaptureData: Any? = null

    val mediaResources = MediaSessionCore()
    val appContext: Context = config.context.applicationContext
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Incremented by each stop.
     */
    val stopGeneration = AtomicLong(0L)
    /** [stopGeneration] as the session's end and release tasks (SessionTask3) name it. */
    val sessionCounter: AtomicLong get() = stopGeneration
    /**
     * userId -> render target; used for the render-rate lookup in onStatsReport and detached in
     * removeRemoteUser.
     */
    val remoteRenderers = LinkedHashMap<String, RtcTarget>()

    // streamId -> userId
    val streamUsers = LinkedHashMap<String, String>()
    val remoteViews = LinkedHashMap<String, Any>()
    /**
     * Overwritten from the options by each start; GROUP changes how onStatsReport picks the remote
     * user and allows audience joins.
     */
    var callType: CallMode = config.defaultCallType
    var videoPublishEnabled: Boolean = true
    var autoSubscribeVideo: Boolean = true
    val pendingUsers = LinkedHashSet<String>()
    var autoSubscribeAudio: Boolean = true
    val joinedPeers = LinkedHashSet<String>()
    var audioPublishEnabled: Boolean = true
    var speakerEnabled: Boolean = true
    val audioCaptureEnabled: Boolean = true
    var audioAllowed: Boolean = true
    var videoAllowed: Boolean = true

    // 1 = broadcaster, 2 = audience
    var clientRole: Int = 1
    var encoderConfig: RtcSessionVideoConfig = RtcSessionVideoConfig()
    val preferHardware: Boolean = true
    val videoSubscriptions = ArrayList<String>()
    val audioSubscriptions = ArrayList<String>()
    /**
     * Incremented by each stop.
     */
    val callGeneration = AtomicLong(0L)
    val qoeTracker = CallStatsTracker(appContext)
    /** [qoeTracker] as the session release names it. */
    val statsTracker: CallStatsTracker get() = qoeTracker
    /**
     * Hands out a number to each startCallCore under its lock; isActive and release decide whether
     * callbacks carrying that number still count.
     */
    val generations = GenerationTracker()
    /**
     * SupervisorJob keeps one failing connect job from cancelling the scope; Main.immediate runs
     * launched code on the main thread without a post when already there.
     */
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Incremented twice by start and once by stop; the connect coroutine compares it with the
     * value it captured to notice a newer start or a stop.
     */
    val connectGeneration = AtomicLong(0L)
    /**
     * Baseline for the time to first frame; when a user has no entry, the frame timestamp itself
     * is used, which gives 0.
     */
    val joinTimes = LinkedHashMap<String, Long>()
    val firstVideoFrameUsers = LinkedHashSet<String>()
    val firstAudioFrameUsers = LinkedHashSet<String>()
    val remoteVideoStates = LinkedHashMap<String, RemoteVideoState>()
    val remoteVideoReasons = LinkedHashMap<String, RemoteStateReason>()
    val remoteAudioStates = LinkedHashMap<String, RemoteAudioState>()
    val remoteUserFlags = LinkedHashMap<String, Any>()
    val offlineUsers = LinkedHashSet<String>()
    val remoteAudioLevels = LinkedHashMap<String, Any>()
    val remoteVideoStats = LinkedHashMap<String, Any>()
    /**
     * Read and reset to zero by onRemoteVideoPlaying; two or more counted stalls turn the PLAYING
     * reason into BUFFERING_END.
     */
    val videoStallCounts = LinkedHashMap<String, Int>()
    val audioStallCounts = LinkedHashMap<String, Int>()
    /**
     * Last positive size per user, so onRemoteVideoSizeChanged dispatches only real changes.
     */
    val videoResolutions = LinkedHashMap<String, Pair<Int, Int>>()
    /**
     * Rolling network-quality window per user id, or DEFAULT_STREAM_ID when the stats carry no
     * user.
     */
    val qualityWindows = LinkedHashMap<String, QualityWindowState>()
    /**
     * Time of the last onNetworkQuality dispatch per key, used to keep reports at least 1500 ms
     * apart.
     */
    val qualityReportTimes = LinkedHashMap<String, Long>()
    val remoteNetworkQuality = LinkedHashMap<String, Any>()
    /**
     * Report timestamp (ns) of the previous stats report per key, from which onStatsReport derives
     * intervalMs.
     */
    val lastStatsTimestamps = LinkedHashMap<String, Long>()
    /**
     * Per-key counter and snapshot state from which onStatsReport measures rendered frames per
     * second.
     */
    val renderRateStates = LinkedHashMap<String, RenderRateState>()
    // Per-peer decoded-frame and received-audio-byte counts of the last stats poll; the next poll
    // compares against them to tell progress from a stall.
    val lastFramesDecoded = LinkedHashMap<String, Long>()
    val lastAudioBytes = LinkedHashMap<String, Long>()
    /**
     * The controller gets a main-thread poster, a delayed poster whose handle removes the pending
     * task, a hook to onVideoSourceStateChanged, a hook to syncQoeMediaState and a warning mapper.
     */
    val videoSourceController = VideoSourceController(
        // Status callbacks run on the main thread.
        { action -> mainHandler.post { action() } },
        { delayMs, action ->
            val task = Runnable { action() }
            mainHandler.postDelayed(task, delayMs)
            DisposableHandle { mainHandler.removeCallbacks(task) }
        },
        { onVideoSourceStateChanged() },
        { syncQoeMediaState() },
        { warning -> ValueMapper(0).invoke(warning) },
    )
    /**
     * Called by onVideoSourceStateChanged after each status change; a copy-on-write set lets
     * listeners be added or removed while it iterates.
     */
    val listeners = CopyOnWriteArraySet<() -> Unit>()

    /**
     * Turns one stats snapshot into an RtcStatsReport with a render rate and dispatches
     * onRtcStats. Reports without a user id are keyed by DEFAULT_STREAM_ID.
     */
    fun onStatsReport(report: RtcStatsSnapshot, userId: String?) {
        val key = userId ?: DEFAULT_STREAM_ID
        // Stored before the sink check, so the interval stays right even across reports that are
        // dropped for lack of a sink.
        val previousTimestamp = lastStatsTimestamps.put(key, report.timestampNs)
        val local = report.uplink
        val remote = report.downlink
        val sample = MediaSupport.buildRtcStats(report)
        val sink = eventSink ?: return
        var intervalMs = 0L
        // The first report gives 0. A negative delta is treated as 0, and the nanosecond delta is
        // divided down to milliseconds: a delta of 2,000,000,000 ns gives 2000.
        if (previousTimestamp != null) {
            val delta = report.timestampNs - previousTimestamp
            if (delta >= 0L) {
                intervalMs = delta
            }
            intervalMs /= 1000000L
        }
        // Byte counters come from the report extras and fall back to 0 when missing or not
        // numeric; the codec names prefer the uplink side and fall back to the downlink side.
        val statsEvent = RtcStatsReport(
            report.rttMs,
            report.extras["mediaTransport"] as? String,
            local.audioCodec ?: remote.audioCodec,
            local.videoCodec ?: remote.videoCodec,
            longStat("uplinkAudioBytesSent", report.extras) ?: 0L,
            longStat("uplinkVideoBytesSent", report.extras) ?: 0L,
            longStat("downlinkAudioBytesReceived", report.extras) ?: 0L,
            longStat("downlinkVideoBytesReceived", report.extras) ?: 0L,
            local.fps,
            local.width,
            local.height,
            remote.fps,
            remote.width,
            remote.height,
            local.videoBitrateKbps.toDouble(),
            local.audioBitrateKbps.toDouble(),
            remote.videoBitrateKbps.toDouble(),
            remote.audioBitrateKbps.toDouble(),
            intervalMs,
            MediaSupport.percentage(sample.uplinkLostPackets, sample.uplinkTotalPackets),
            MediaSupport.percentage(sample.downlinkResidualLostPackets, sample.downlinkTotalPackets),
            MediaSupport.percentage(sample.downlinkLostPackets, sample.downlinkTotalPackets),
            local.framesEncoded,
            remote.framesDecoded,
            remote.freezeCount,
            remote.totalFreezeDurationMs,
            remote.interruptionCount,
            remote.totalInterruptionDurationMs,
            remote.videoDecoder,
            remote.isHardwareDecode,
        )
        // In GROUP calls the report's own user counts unless it is the local user; otherwise the
        // remote user is the one distinct user in streamUsers, and null when there are none or
        // several.
        val remoteUserId: String? = if (callType == CallMode.GROUP) {
            if (userId != null && userId != this.userId) userId else null
        } else {
            streamUsers.values.distinct().singleOrNull()
        }
        // Measures the rate of frames actually presented by the renderer, not the decoder fps,
        // using the frame counter linked to the remote user's video sink.
        val renderRate = run {
            if (remoteUserId != null) {
                val inbound = report.downlink
                // Measures only when the inbound side shows some video field or a positive audio
                // bitrate.
                if (inbound.framesDecoded != null || inbound.fps != null || inbound.videoCodec != null ||
                    inbound.width != null || inbound.height != null || inbound.audioBitrateKbps > 0
                ) {
                    val renderer = remoteRenderers[remoteUserId]
                    // With no renderer the shared placeholder counter is used; otherwise the
                    // counter is looked up by sink under the registry lock.
                    val counter: FrameCounter? = if (renderer == null) {
                        FrameCounterRegistry.placeholder
                    } else {
                        val videoSink = renderer.sink()
                        synchronized(FrameCounterRegistry) {
                            FrameCounterRegistry.counters[videoSink]
                        }
                    }
                    val state = renderRateStates.getOrPut(key) { RenderRateState() }
                    // The three fields are copied under the counter's lock so they describe the
                    // same moment.
                    val snapshot = if (counter != null) {
                        synchronized(counter) {
                            FrameCounterSnapshot(counter.framesPresented, counter.releaseCount, counter.frozen)
                        }
                    } else {
                        null
                    }
                    val timestamp = report.timestampNs
                    val framesDecoded = inbound.framesDecoded
                    val previous = state.lastSnapshot
                    val previousSampleAt = state.lastTimestamp
                    val lastFramesDecoded = state.lastFramesDecoded
                    // Only measure when the same counter kept running without a reset since the last sample.
                    val measurable = counter != null && counter === state.counter && snapshot != null && previous != null &&
                        previous.releaseCount == snapshot.releaseCount && previous.frozen == snapshot.frozen &&
                        snapshot.framesPresented >= previous.framesPresented &&
                        previousSampleAt != null && timestamp > previousSampleAt &&
                        !(framesDecoded != null && lastFramesDecoded != null && framesDecoded < lastFramesDecoded)
                    // State is updated even when this sample cannot be measured, so the next
                    // report compares against this one.
                    state.counter = counter
                    state.lastSnapshot = snapshot
                    state.lastTimestamp = timestamp
                    state.lastFramesDecoded = framesDecoded
                    if (measurable) {
                        // For example, 300 then 360 presented frames over 2,000,000,000 ns gives
                        // 60 * 1e9 / 2e9 = 30 fps.
                        val framesPerSecond = (snapshot!!.framesPresented - previous!!.framesPresented) * 1E09 /
                            (timestamp - previousSampleAt!!)
                        return@run RenderRate(framesPerSecond, snapshot.frozen)
                    }
                    return@run RenderRate()
                }
            }
            // With no remote user or no inbound media the state is dropped, so later measurement
            // starts over and this report carries an empty RenderRate.
            renderRateStates.remove(key)
            RenderRate()
        }
        statsEvent.renderRate = renderRate
        RtcEngine.dispatchEvent(sink.engine as RtcEngine) { listener -> listener.onRtcStats(statsEvent, userId) }
    }

    /**
     * Reports the join once per start, when signaling and media are both ready and the connection
     * is CONNECTED, or when the local user is an audience member (role 2) in a GROUP call, which
     * does not wait for CONNECTED.
     */
    fun maybeReportJoinSuccess() {
        if (joinReported) {
            return
        }
        val connected = connectionState == ConnectionState.CONNECTED
        val groupAudience = clientRole == 2 && callType == CallMode.GROUP
        if (signalingReady && mediaReady && (connected || groupAudience)) {
            joinReported = true
            val currentUserId = userId
            // Falls back to the last known user id; channel and uid become empty strings when
            // nothing is known.
            val resolvedUserId = currentUserId ?: lastUserId
            lastUserId = resolvedUserId
            val channel = roomId ?: ""
            val uid = currentUserId ?: resolvedUserId ?: ""
            // Removes any earlier ticker so only one counts.
            val previousTicker = durationTicker
            if (previousTicker != null) {
                mainHandler.removeCallbacks(previousTicker)
            }
            callDurationSeconds = 0L
            // Reposts itself every 1000 ms until onSessionEnded removes it.
            val ticker = object : Runnable {
                override fun run() {
                    callDurationSeconds++
                    mainHandler.postDelayed(this, 1000L)
                }
            }
            durationTicker = ticker
            mainHandler.postDelayed(ticker, 1000L)
            val qoe = qoeTracker
            // Join cost is the time since qoe.joinStartedAt, clamped at 0.
            synchronized(qoe.lock) {
                qoe.joined = true
                val elapsed = SystemClock.elapsedRealtime() - qoe.joinStartedAt
                val costMs = if (elapsed >= 0L) elapsed else 0L
                qoe.emitEvent("JOIN_SUCCESS", CallStatsTracker.toStatsMap("costMs" to costMs))
            }
            // Posted to the main thread; the sink is read again when the task runs, so a sink
            // cleared in between gets no event.
            mainHandler.post {
                val sink = eventSink
                if (sink != null) {
                    (sink.engine as RtcEngine).onJoined()
                    RtcEngine.dispatchEvent(sink.engine as RtcEngine) { listener ->
                        listener.onJoinChannelSuccess(channel, uid)
                    }
                }
            }
        }
    }

    /**
     * Drops mediaBackend only if it still points at this attempt's backend, then releases the
     * generation so its callbacks stop counting; errors from destroy are swallowed.
     */
    fun releaseAttempt(attempt: CallAttempt) {
        if (mediaBackend === attempt.backend) {
            mediaBackend = null
        }
        generations.release(attempt.generation)
        runCatching { attempt.backend.destroy() }
    }

    /**
     * Asks the node resolver behind the proxy for the signaling node IP on the IO dispatcher, then
     * builds scheme + host + path from it. Returns null when resolution fails or yields a blank
     * address.
     */
    suspend fun resolveSignalingUrl(token: String?, proxyAddress: String): String? {
        val resolved: String? = try {
            // The node-ip service behind the proxy names the signaling node for this vhost.
            withContext(Dispatchers.IO) {
                // Cancellation is rethrown so the calling coroutine still stops; any other
                // exception counts as a failed lookup.
                ResolveNodeTask(appContext, proxyAddress, QoeSignalMode.SIGNALING, config.vhost, token).invoke(this)
            }?.ip
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (resolved == null || resolved.isBlank()) {
            WhipHelper.logWarn("RtcSessionCore", "Failed to resolve real IP from proxy")
            return null
        }
        var scheme = config.signalingUrlPrefix.trim()
        if (scheme.isBlank()) {
            scheme = "ws://"
        }
        var path = config.signalingUrlSuffix.trim()
        if (path.isBlank()) {
            path = "/ws/signaling"
        }
        val address = resolved.trim()
        val hostAndPort: Pair<String, Int?> = if (address.isBlank()) {
            address to null
        } else if (address.contains("://")) {
            try {
                val uri = URI(address)
                val host = uri.host ?: address
                host to (if (uri.port >= 0) uri.port else null)
            } catch (e: Exception) {
                address to null
            }
        } else {
            // Bracketed IPv6 literal, optionally followed by ":port"
            val closing = if (address.startsWith("[")) address.indexOf(']') else -1
            // At least one character must sit between the brackets; "[::1]:9000" gives host ::1
            // and port 9000.
            if (closing > 1) {
                val host = address.substring(1, closing)
                var port: Int? = null
                // A port is taken only when ':' follows ']' directly; a non-numeric port gives
                // null.
                if (closing + 1 < address.length && address[closing + 1] == ':') {
                    port = address.substring(closing + 2).toIntOrNull()
                }
                host to port
            } else {
                val colon = address.lastIndexOf(':')
                var parsed: Pair<String, Int?>? = null
                // Splits only when the address has exactly one colon, so an unbracketed IPv6
                // literal such as fe80::1 stays whole as the host.
                if (colon > 0 && address.indexOf(':') == colon) {
                    val port = address.substring(colon + 1).toIntOrNull()
                    if (port != null) {
                        parsed = address.substring(0, colon) to port
                    }
                }
                parsed ?: (address to null)
            }
        }
        var host = hostAndPort.first
        val port = hostAndPort.second
        if (!host.isBlank()) {
            // A host that contains a colon is bracketed again, so [::1] with port 9000 becomes
            // [::1]:9000.
            if (host.contains(":") && !host.startsWith("[")) {
                host = "[$host]"
            }
            if (port != null) {
                host = "$host:$port"
            }
        }
        return scheme + host + path
    }

    /**
     * The set is cleared by start, so this fires once per user per call. Elapsed is the frame
     * timestamp minus the join time, clamped at 0: joined at 1000 and first frame at 1350 gives
     * 350.
     */
    fun onFirstRemoteVideoFrame(timestamp: Long, userId: String) {
        if (firstVideoFrameUsers.add(userId)) {
            val qoe = qoeTracker
            synchronized(qoe.lock) {
                qoe.setRemoteVideoActive(userId, true)
                qoe.onFirstRemoteVideoFrame(userId)
            }
            val joinedAt = joinTimes[userId] ?: timestamp
            val sink = eventSink
            if (sink != null) {
                val elapsed = timestamp - joinedAt
                val elapsedMs = if (elapsed < 0L) 0L else elapsed
                RtcEngine.dispatchEvent(sink.engine as RtcEngine) { listener ->
                    listener.onFirstRemoteVideoFrame(userId, elapsedMs)
                }
            }
        }
    }

    /**
     * Ignores non-positive sizes. Because the stored pair is compared by value, the first size and
     * each later change dispatch, and a repeated size does not.
     */
    fun onRemoteVideoSizeChanged(width: Int, height: Int, userId: String) {
        if (width > 0 && height > 0) {
            val size = width to height
            if (videoResolutions.put(userId, size) != size) {
                val sink = eventSink
                if (sink != null) {
                    RtcEngine.dispatchEvent(sink.engine as RtcEngine) { listener ->
                        listener.onRemoteVideoSizeChanged(userId, width, height)
                    }
                }
            }
        }
    }

    /**
     * Folds one stats sample into the key's rolling window and derives uplink and downlink
     * quality. Downlink is transport loss, RTT and jitter, made worse by stalls. Uplink is
     * transport loss and RTT, made worse by how far the target bitrate has fallen below its peak.
     * A change is logged, and onNetworkQuality goes out at most once per 1500 ms per key.
     */
    fun updateNetworkQuality(report: RtcStatsSnapshot, userId: String?, stalled: Boolean?) {
        val key = userId ?: DEFAULT_STREAM_ID
        val now = SystemClock.elapsedRealtime()
        val window = qualityWindows.getOrPut(key) { QualityWindowState() }
        val sample = MediaSupport.buildRtcStats(report)
        val mediaKbps = sample.uplinkVideoBitrateKbps.toDouble()
        // Records the largest gap between uplink feedback updates; the first feedback only sets
        // the start time.
        if (sample.uplinkFeedbackPresent) {
            val lastFrameAt = window.lastFrameAt
            if (lastFrameAt == null || sample.uplinkFeedbackUpdated) {
                if (lastFrameAt != null) {
                    window.maxFrameGapMs = Math.max(window.maxFrameGapMs, now - lastFrameAt)
                }
                window.lastFrameAt = now
            }
        }
        // Marks downlink as alive; downlink turns UNKNOWN when more than 3000 ms pass without
        // this.
        if (sample.downlinkPacketsAdvanced) {
            window.lastReceiveAt = now
        }
        // Uplink loss is sampled only once the window counts as uplink-ready.
        if (window.isUplinkReady(now)) {
            QualityWindowState.addLossSample(window.uplinkLoss, sample.uplinkLostPackets, sample.uplinkTotalPackets)
        }
        QualityWindowState.addLossSample(window.downlinkLoss, sample.downlinkLostPackets, sample.downlinkTotalPackets)
        // Keeps the last five finite, positive RTT values; jitter below keeps the last five
        // finite, non-negative values.
        val rtt = sample.rttMs?.takeIf { it.isFinite() && it > 0.0 }
        if (rtt != null) {
            if (window.rttSamples.size == 5) {
                window.rttSamples.removeFirst()
            }
            window.rttSamples.addLast(rtt)
        }
        val jitter = sample.downlinkJitterMs?.takeIf { it.isFinite() && it >= 0.0 }
        if (jitter != null) {
            if (window.jitterSamples.size == 5) {
                window.jitterSamples.removeFirst()
            }
            window.jitterSamples.addLast(jitter)
        }
        // A null stall flag clears the history, so stall quality stays UNKNOWN until three flags
        // arrive again; otherwise the last 20 flags are kept.
        if (stalled == null) {
            window.stalls.clear()
        } else {
            if (window.stalls.size == 20) {
                window.stalls.removeFirst()
            }
            window.stalls.addLast(stalled)
        }
        // A lowered maximum bitrate also caps the recorded peak.
        val maxBitrate = sample.uplinkMaxBitrateBps?.takeIf { it.isFinite() && it > 0.0 }
        if (maxBitrate != null && window.peakBitrate > maxBitrate) {
            window.peakBitrate = maxBitrate
        }
        window.maxBitrate = maxBitrate
        // The target is clamped to the maximum: a maximum of 1,000,000 bps and a target of
        // 1,200,000 gives 1,000,000.
        val targetBitrate = sample.uplinkTargetBitrateBps?.takeIf { it.isFinite() && it > 0.0 }?.let {
            if (maxBitrate != null && it > maxBitrate) maxBitrate else it
        }
        // The peak rises only while actual media is at least half the target. With a target of
        // 800,000 bps, 450 kbps is 450,000 and reaches 400,000, so the peak may rise.
        if (targetBitrate != null && mediaKbps * 1000.0 >= targetBitrate * 0.5) {
            window.peakBitrate = Math.max(window.peakBitrate, targetBitrate)
        }
        window.targetBitrate = targetBitrate
        window.mediaKbps = mediaKbps
        val averageRtt = QualityWindowState.average(window.rttSamples)
        val uplinkReady = window.isUplinkReady(now)
        val thresholds = QualityWindowState.SCORE_THRESHOLDS
        val unknown = NetworkQuality.UNKNOWN
        // Transport uplink is UNKNOWN until the window is uplink-ready; classify also gets the
        // previous quality.
        val transportUplink = if (uplinkReady) {
            QualityWindowState.classify(
                QualityWindowState.score(QualityWindowState.lossPercent(window.uplinkLoss), averageRtt, null, true),
                thresholds,
                window.uplinkQuality,
            )
        } else {
            unknown
        }
        val lastReceiveAt = window.lastReceiveAt
        val transportDownlink = if (lastReceiveAt != null && now - lastReceiveAt <= 3000L) {
            QualityWindowState.classify(
                QualityWindowState.score(
                    QualityWindowState.lossPercent(window.downlinkLoss),
                    averageRtt,
                    QualityWindowState.average(window.jitterSamples),
                    false,
                ),
                thresholds,
                window.downlinkQuality,
            )
        } else {
            unknown
        }
        // Needs three flags. The count of stalls maps 0–1 to EXCELLENT, 2–3 to GOOD, 4–6 to POOR,
        // 7–12 to BAD and more to VERY_BAD.
        val stallQuality = if (window.stalls.size < 3) {
            unknown
        } else {
            val stallCount = window.stalls.count { it }
            when (stallCount) {
                in 0..1 -> NetworkQuality.EXCELLENT
                in 2..3 -> NetworkQuality.GOOD
                in 4..6 -> NetworkQuality.POOR
                in 7..12 -> NetworkQuality.BAD
                else -> NetworkQuality.VERY_BAD
            }
        }
        // When both are known, the one with the higher level is used.
        val downlinkQuality = if (transportDownlink != unknown && stallQuality != unknown &&
            transportDownlink.level < stallQuality.level
        ) {
            stallQuality
        } else {
            transportDownlink
        }
        // Effective loss is how far the target sits below the peak. With a peak of 1,000,000 and a
        // target of 600,000 it is 100 − 60 = 40.0. It is 0 when the target reaches the peak, and
        // null when any value is below 1 or media is under half the target.
        val uplinkQuality = if (transportUplink != unknown) {
            var effectiveLoss: Double? = null
            val target = window.targetBitrate
            if (target != null) {
                val media = window.mediaKbps * 1000.0
                val peak = window.peakBitrate
                effectiveLoss = if (!(peak < 1.0) && !(target < 1.0) && !(media < 1.0) && !(media < 0.5 * target)) {
                    if (target >= peak) 0.0 else 100.0 - target * 100.0 / peak
                } else {
                    null
                }
            }
            val lossQuality = QualityWindowState.classifyValue(effectiveLoss, QualityWindowState.LOSS_THRESHOLDS, 1.0)
            // Keeps the transport value unless the loss class has a higher level.
            if (lossQuality == unknown || transportUplink.level >= lossQuality.level) transportUplink else lossQuality
        } else {
            transportUplink
        }
        // Logged before the new values are stored, so the message shows the old and new pairs.
        val previousUplink = window.uplinkQuality
        if (uplinkQuality != previousUplink || downlinkQuality != window.downlinkQuality) {
            WhipHelper.logInfo(
                "RtcNetworkQuality",
                "quality transition: ${previousUplink.name}/${window.downlinkQuality.name} -> " +
                    "${uplinkQuality.name}/${downlinkQuality.name}, target=${window.targetBitrate ?: -1.0}, " +
                    "peak=${window.peakBitrate}, max=${window.maxBitrate ?: -1.0}, mediaKbps=${window.mediaKbps}, " +
                    "stalls=${window.stalls.count { it }}",
            )
        }
        window.uplinkQuality = uplinkQuality
        window.downlinkQuality = downlinkQuality
        // The report time is stored even when no sink exists, so throttling does not depend on a
        // listener.
        val lastReportAt = qualityReportTimes[key]
        if (lastReportAt == null || now - lastReportAt >= 1500L) {
            qualityReportTimes[key] = now
            val sink = eventSink
            if (sink != null) {
                RtcEngine.dispatchEvent(sink.engine as RtcEngine) { listener ->
                    listener.onNetworkQuality(uplinkQuality, downlinkQuality, userId)
                }
            }
        }
    }

    /**
     * The publish flags are computed outside the QoE lock and then written together with the
     * expectation update.
     */
    fun syncQoeMediaState() {
        val qoe = qoeTracker
        val audioPublishing = isAudioPublishing()
        val videoPublishing = isVideoPublishing()
        synchronized(qoe.lock) {
            qoe.audioEnabled = audioPublishing
            qoe.videoEnabled = videoPublishing
            qoe.updateMediaExpectation()
        }
    }

    /**
     * A null user clears every window and report time.
     */
    fun clearQualityState(userId: String?) {
        if (userId == null) {
            qualityWindows.clear()
            qualityReportTimes.clear()
            return
        }
        qualityWindows.remove(userId)
        qualityReportTimes.remove(userId)
    }

    /**
     * Acts only when audio was down for NOT_PUBLISHING; setLocalAudioState still refuses NORMAL
     * without microphone permission.
     */
    fun recoverLocalAudio() {
        if (localAudioReason != LocalAudioReason.NOT_PUBLISHING) {
            return
        }
        setLocalAudioState(LocalAudioState.NORMAL, LocalAudioReason.RECOVERED)
    }

    /**
     * The stream id is found by reverse lookup in streamUsers (first match). The render target is
     * detached from the backend only when both are known, and the streamUsers entry itself stays.
     */
    fun removeRemoteUser(userId: String) {
        val renderer = remoteRenderers.remove(userId)
        remoteViews.remove(userId)
        val streamId = streamUsers.entries.firstOrNull { it.value == userId }?.key
        if (renderer != null && streamId != null) {
            mediaBackend?.removeRenderTarget(streamId, renderer)
        }
    }

    /**
     * Builds the call config, takes a generation, creates an RtcCallCore tied to a
     * PeerEventHandler carrying that generation, pushes the session's media settings into it, then
     * either prepares media only or joins and connects. Returns null after reporting invalid
     * arguments; other failures release the generation, report INTERNAL_ERROR and rethrow.
     */
    fun startCallCore(
        renderHost: RtcTarget?,
        signalingUrl: String?,
        token: String?,
        roomId: String?,
        userId: String?,
        options: SessionMediaOptions,
        timeoutMs: Long?,
        prepareOnly: Boolean,
    ): CallAttempt? {
        // GROUP calls map to CallType.GROUP and all other modes to P2P_CALLER.
        val params = try {
            val encoder = encoderConfig
            // A missing room or user id fails the config's own checks (IllegalArgumentException).
            RtcCallCoreConfig(
                signalingUrl,
                config.vhost,
                roomId ?: "",
                userId ?: "",
                if (options.callType == CallMode.GROUP) CallType.GROUP else CallType.P2P_CALLER,
                token,
                timeoutMs,
                null,
                600L,
                encoder.cameraFacing,
                encoder.width,
                encoder.height,
                encoder.fps,
                48000,
                1,
            )
        } catch (e: IllegalArgumentException) {
            // Invalid arguments end the session at once through onSessionEnded; no generation has
            // been taken yet.
            qoeTracker.reportError("INVALID_ARGUMENT")
            reportError("invalid_configuration", e.message ?: "RTC session arguments are invalid", "1002")
            onSessionEnded()
            return null
        }
        val tracker = generations
        // Taken under the tracker's lock so concurrent attempts get distinct numbers.
        val generation = synchronized(tracker.lock) {
            ++tracker.counter
        }
        val callListener = PeerEventHandler(this, generation, OnceFlag(), OnceFlag())
        val callCore: RtcCallCore
        try {
            WebRtcInitializer.ensureInitialized(appContext)
            var egl = eglBase
            // Created once and shared by every later call core.
            if (egl == null) {
                egl = EglBase.create()
                eglBase = egl
            }
            callCore = RtcCallCore(appContext, params, callListener, egl!!.eglBaseContext, mediaResources)
        } catch (e: Throwable) {
            generations.release(generation)
            qoeTracker.reportError("INTERNAL_ERROR")
            throw e
        }
        // Published before the controller reconciles, so it sees the new backend.
        mediaBackend = callCore
        val controller = videoSourceController
        if (!controller.closed) {
            if (controller.meta == null) {
                controller.lastAttempt = null
                controller.errorMessage = null
            }
            controller.reconcile()
        }
        // The screen-share host acts only while this core is still the backend and its generation
        // is still active.
        val isCurrentAttempt = { mediaBackend === callCore && generations.isActive(generation) }
        val screenShareHost = VideoSinkAdapter(this, isCurrentAttempt, callCore::screenShareBackend)
        check(!callCore.executor.isShutdown && callCore.signaling == null && callCore.screenShareHost == null)
        callCore.screenShareHost = screenShareHost
        // Missing microphone permission marks local audio UNAVAILABLE before anything starts.
        if (appContext.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            setLocalAudioState(LocalAudioState.UNAVAILABLE, LocalAudioReason.NO_PERMISSION)
        }
        // The camera permission is checked only when the camera is on and the source is not
        // external.
        if (!cameraEnabled && !externalVideoSource) {
            setLocalVideoState(LocalVideoState.STOPPED, LocalVideoReason.OK)
        } else if (!externalVideoSource &&
            appContext.checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED
        ) {
            setLocalVideoState(LocalVideoState.FAILED, LocalVideoReason.NO_PERMISSION)
        }
        // Media-state callbacks from a released generation are ignored.
        callCore.onMediaStateChanged = {
            if (generations.isActive(generation)) {
                syncQoeMediaState()
            }
        }
        try {
            val external = externalVideoSource
            callCore.externalVideoSource = external
            callCore.mediaPipeline?.videoSource?.externalSource = external
            callCore.applyVideoConfig(encoderConfig)
            callCore.setVideoSendEnabled(videoPublishEnabled)
            callCore.setVideoEnabled(cameraEnabled)
            callCore.setRemoteVideoEnabled(autoSubscribeVideo)
            val audioPublish = audioPublishEnabled
            // Each audio setting is written, resynced and signaled only when it differs from the
            // core's current value.
            if (callCore.audioPublishEnabled != audioPublish) {
                callCore.audioPublishEnabled = audioPublish
                callCore.syncAudioSend()
                callCore.sendMediaState(audio = callCore.audioIntent())
            }
            val speaker = speakerEnabled
            if (callCore.foregroundAudioMode != speaker) {
                callCore.foregroundAudioMode = speaker
                callCore.sendMediaState(audio = callCore.audioIntent())
            }
            val capture = audioCaptureEnabled
            if (callCore.microphoneEnabled != capture) {
                callCore.microphoneEnabled = capture
                callCore.syncAudioSend()
                callCore.sendMediaState(audio = callCore.audioIntent())
            }
            val hardware = preferHardware
            callCore.preferHardware = hardware
            synchronized(callCore.audioLock) {
                AudioDeviceSupport.setHardwareProcessing(hardware, callCore.audioDeviceModule)
            }
            // Video settings are rebuilt and the source reapplied once before and once after the
            // subscription list is set.
            callCore.rebuildVideoSettings()
            val pipeline = callCore.mediaPipeline
            if (pipeline != null) {
                val videoSource = pipeline.videoSource
                if (videoSource != null) {
                    pipeline.applyVideoSource(videoSource)
                }
            }
            callCore.videoSubscriptions = videoSubscriptions.toList()
            callCore.rebuildVideoSettings()
            val updatedPipeline = callCore.mediaPipeline
            if (updatedPipeline != null) {
                val videoSource = updatedPipeline.videoSource
                if (videoSource != null) {
                    updatedPipeline.applyVideoSource(videoSource)
                }
            }
            callCore.setAudioSubscriptions(audioSubscriptions.toList())
            // In prepare-only mode a rejected joinChannel is an error; the connecting mode needs a
            // signaling URL and then joins and connects.
            if (prepareOnly) {
                if (!callCore.joinChannel(null)) {
                    throw IllegalStateException("RTC media preparation was rejected")
                }
            } else {
                if (signalingUrl == null) {
                    throw IllegalArgumentException("signalingUrl is required when start() connects immediately")
                }
                callCore.joinChannel(null)
                callCore.connect(signalingUrl)
            }
        } catch (e: Throwable) {
            // Undoes what this call set up: clears the backend if still ours, releases the
            // generation, destroys the core and rethrows.
            if (mediaBackend === callCore) {
                mediaBackend = null
            }
            generations.release(generation)
            qoeTracker.reportError("INTERNAL_ERROR")
            runCatching { callCore.destroy() }
            throw e
        }
        return CallAttempt(callCore, generation)
    }

    /**
     * Maps the string code to a number: AUTH_ERRORS first, then CALL_ERRORS, then the code parsed
     * as an integer if it falls in one of ERROR_RANGES, otherwise 1000. Nothing is sent without a
     * sink.
     */
    fun reportError(code: String, message: String, errorCode: String) {
        val sink = eventSink ?: return
        val numericCode = (ErrorCodes.AUTH_ERRORS as Map<*, *>)[errorCode] as Int?
            ?: (ErrorCodes.CALL_ERRORS as Map<*, *>)[errorCode] as Int?
            ?: errorCode.toIntOrNull()?.takeIf { parsed -> ErrorCodes.ERROR_RANGES.any { parsed in (it as IntRange) } }
            ?: 1000
        RtcEngine.dispatchEvent(sink.engine as RtcEngine) { listener -> listener.onError(code, message, numericCode) }
    }

    /**
     * NORMAL is refused while microphone permission is missing; otherwise only a change of state
     * or reason dispatches.
     */
    fun setLocalAudioState(state: LocalAudioState, reason: LocalAudioReason) {
        if (state == LocalAudioState.NORMAL &&
            appContext.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        if (localAudioState != state || localAudioReason != reason) {
            localAudioState = state
            localAudioReason = reason
            val sink = eventSink
            if (sink != null) {
                RtcEngine.dispatchEvent(sink.engine as RtcEngine) { listener ->
                    listener.onLocalAudioStateChanged(state, reason)
                }
            }
        }
    }

    fun setLocalVideoState(state: LocalVideoState, reason: LocalVideoReason) {
        if (state != localVideoState || reason != localVideoReason) {
            localVideoState = state
            localVideoReason = reason
            val sink = eventSink
            if (sink != null) {
                RtcEngine.dispatchEvent(sink.engine as RtcEngine) { listener ->
                    listener.onLocalVideoStateChanged(state, reason)
                }
            }
        }
    }

    /**
     * Only a change of state dispatches; the reason is passed along but not stored or compared.
     */
    fun setRemoteAudioState(userId: String, state: RemoteAudioState, reason: RemoteStateReason) {
        if (remoteAudioStates.put(userId, state) != state) {
            val sink = eventSink
            if (sink != null) {
                RtcEngine.dispatchEvent(sink.engine as RtcEngine) { listener ->
                    listener.onRemoteAudioStateChanged(state, userId, reason)
                }
            }
        }
    }

    /**
     * Both maps are updated every time, and a change in either the state or the reason dispatches.
     */
    fun setRemoteVideoState(userId: String, state: RemoteVideoState, reason: RemoteStateReason) {
        val previousState = remoteVideoStates.put(userId, state)
        val previousReason = remoteVideoReasons.put(userId, reason)
        if (previousState != state || previousReason != reason) {
            val sink = eventSink
            if (sink != null) {
                RtcEngine.dispatchEvent(sink.engine as RtcEngine) { listener ->
                    listener.onRemoteVideoStateChanged(state, userId, reason)
                }
            }
        }
    }

    /**
     * Also records the state name in the QoE tracker under its lock.
     */
    fun setConnectionState(state: ConnectionState) {
        if (connectionState != state) {
            connectionState = state
            synchronized(qoeTracker.lock) { qoeTracker.connectionState.value = state.name }
            val sink = eventSink
            if (sink != null) {
                RtcEngine.dispatchEvent(sink.engine as RtcEngine) { listener -> listener.onConnectionStateChanged(state) }
            }
        }
    }

    fun setLocalScreenState(state: ScreenShareState) {
        if (screenShareState != state) {
            screenShareState = state
            val sink = eventSink
            if (sink != null) {
                RtcEngine.dispatchEvent(sink.engine as RtcEngine) { listener -> listener.onScreenShareStateChanged(state) }
            }
        }
    }

    /**
     * True only for a broadcaster (role 1) with publishing, capture and permission all on.
     */
    fun isAudioPublishing(): Boolean {
        return clientRole == 1 && audioPublishEnabled && audioCaptureEnabled && audioAllowed
    }

    /**
     * Uses the backend's own video flag when a backend exists, and cameraEnabled before one is
     * created.
     */
    fun isVideoPublishing(): Boolean {
        if (clientRole == 1 && videoPublishEnabled && videoAllowed) {
            val backend = mediaBackend
            if (backend?.videoEnabled ?: cameraEnabled) {
                return true
            }
        }
        return false
    }

    /**
     * Stops any running backend, resets the per-call state, opens a QoE session when collection is
     * on, then marks CONNECTING, checks the proxy, prepares the call core and launches the
     * coroutine that resolves the URL and connects.
     */
    fun start(token: String?, roomId: String?, userId: String?, options: SessionMediaOptions, timeoutMs: Long?) {
        if (mediaBackend != null) {
            stop()
        }
        this.roomId = roomId
        this.userId = userId
        lastUserId = userId
        callType = options.callType
        autoSubscribeAudio = options.autoSubscribeAudio
        autoSubscribeVideo = options.autoSubscribeVideo
        joinReported = false
        active = true
        joinTimes.clear()
        firstVideoFrameUsers.clear()
        firstAudioFrameUsers.clear()
        remoteVideoStates.clear()
        remoteVideoReasons.clear()
        remoteAudioStates.clear()
        remoteUserFlags.clear()
        offlineUsers.clear()
        remoteAudioLevels.clear()
        remoteVideoStats.clear()
        videoStallCounts.clear()
        audioStallCounts.clear()
        videoResolutions.clear()
        remoteNetworkQuality.clear()
        networkStatus = null
        localAudioState = null
        localAudioReason = null
        localVideoState = null
        localVideoReason = null
        connectionState = null
        screenShareState = null
        lastStatsTimestamps.clear()
        renderRateStates.clear()
        lastFramesDecoded.clear()
        lastAudioBytes.clear()
        clearQualityState(null)
        statsBaseline = null
        reconnectCount = 0
        firstLocalAudioSent = false
        firstLocalVideoSent = false
        signalingReady = false
        mediaReady = false
        lastStatusCode = null
        audioAllowed = true
        videoAllowed = true
        // Clears the controller's last attempt so the new call reconciles from scratch.
        val controller = videoSourceController
        if (!controller.closed) {
            controller.lastAttempt = null
            controller.reconcile()
        }
        val qoe = qoeTracker
        val role = clientRole
        val encoder = encoderConfig
        val mode = options.callType
        val appId = config.vhost
        // Publishing flags are read before the QoE lock, after allowed flags were reset to true.
        val audioPublishing = isAudioPublishing()
        val videoPublishing = isVideoPublishing()
        // A QoE init failure is logged and does not stop the call.
        try {
            QoeAutoInit.ensureInitialized(qoe.context)
        } catch (e: Exception) {
            WhipHelper.logWarn("QoeAutoInit", "qoe auto init isolated: " + e.javaClass.simpleName)
        }
        // The QoE session is opened only when the runtime engine exists and is collecting.
        val qoeEnabled = synchronized(QoeRuntime2.lock) {
            val uploader = QoeRuntime2.engine
            uploader != null && uploader.isCollecting()
        }
        if (qoeEnabled) {
            synchronized(qoe.lock) {
                val noData = emptyMap<String, Any?>()
                // Ends any earlier QoE call before resetting for this one.
                qoe.endCall("USER_STOP", noData)
                qoe.reset()
                qoe.pendingReason = userId
                qoe.topology = mode
                qoe.audioEnabled = audioPublishing
                qoe.videoEnabled = videoPublishing
                val codecName = encoder.codecType.name
                qoe.sessionStats.updateCodecs(if (!videoPublishing) null else codecName, null)
                qoe.updateMediaExpectation()
                // Role 1 maps to broadcaster, 2 to audience and anything else to rtc_user.
                val roleName = if (role != 1) {
                    if (role != 2) "rtc_user" else "audience"
                } else {
                    "broadcaster"
                }
                val callInfo = QoeSessionParams(
                    roleName,
                    mode.name,
                    roomId,
                    userId,
                    AppIds.digest(appId),
                    if (!videoPublishing) null else encoder.fps,
                    if (!videoPublishing) null else encoder.maxBitrateKbps,
                    if (!videoPublishing) null else encoder.width,
                    if (!videoPublishing) null else encoder.height,
                    if (videoPublishing) encoder.codecType.name else null,
                    qoe.environment.getNetworkType(),
                )
                // When the writer returns no handle, no JOIN_START is emitted and joinStartedAt is
                // not set.
                val handle = JsonBatchWriter.defaultWriter.startSession(callInfo)
                if (handle != null) {
                    qoe.listener = handle
                    qoe.joinStartedAt = SystemClock.elapsedRealtime()
                    if (!qoe.environmentObserved) {
                        qoe.environmentObserved = true
                        qoe.environment.attachNetworkListener(DispatchLambda(qoe, 27))
                    }
                    qoe.emitEvent("JOIN_START", noData)
                }
            }
        }
        // The first increment plus the cancel makes an old connect job see a mismatch even if it
        // resumes before the cancel lands; the second gives this start its own number.
        connectGeneration.incrementAndGet()
        connectJob?.cancel()
        connectJob = null
        val generation = connectGeneration.incrementAndGet()
        setConnectionState(ConnectionState.CONNECTING)
        // Continues only while this start is still the current one.
        if (active && connectGeneration.get() == generation) {
            // A proxy address that fails to parse reports code 1003 and ends the session.
            val proxy = MediaUtils.parseProxyUrl(ProxyConfig.address)
            if (proxy.error != null) {
                qoeTracker.reportError("SIGNALING_UNAVAILABLE")
                reportError(
                    "signaling_unavailable",
                    "\u8bf7\u5148\u8c03\u7528 UUManager.setProxyAddress \u8bbe\u7f6e\u4ee3\u7406\u5730\u5740",
                    "1003",
                )
                onSessionEnded()
                return
            }
            val proxyAddress = proxy.address
            // Media is prepared without a URL, so it can get ready while the signaling URL
            // resolves.
            val attempt = startCallCore(null, null, token, roomId, userId, options, timeoutMs, true)
            if (attempt != null) {
                val job = coroutineScope.launch {
                    val signalingUrl = resolveSignalingUrl(token, proxyAddress)
                    // After the suspension, a stop or a newer start makes this attempt stale, so
                    // it is released quietly.
                    if (!active || connectGeneration.get() != generation) {
                        releaseAttempt(attempt)
                        return@launch
                    }
                    if (signalingUrl == null) {
                        releaseAttempt(attempt)
                        onSessionEnded()
                        return@launch
                    }
                    try {
                        // If the prepared core is still the backend, only connect is needed;
                        // otherwise a new core is started in connecting mode.
                        if (mediaBackend === attempt.backend) {
                            attempt.backend.connect(signalingUrl)
                        } else {
                            startCallCore(null, signalingUrl, token, roomId, userId, options, timeoutMs, false)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        releaseAttempt(attempt)
                        reportError("internal_error", e.message ?: "RTC connect failed", "1000")
                        onSessionEnded()
                    }
                }
                // Clears the field only if it still holds this job, so a newer start's job is
                // kept.
                job.invokeOnCompletion {
                    if (connectJob === job) {
                        connectJob = null
                    }
                }
                connectJob = job
            }
        }
    }

    /** [stop] as the session's end and release tasks name it. */
    fun disconnect() = stop()

    /**
     * Clears screen-capture state, invalidates the video source, cancels the connect job, ends
     * QoE, stops screen sharing, leaves and destroys the backend, detaches renderers and clears
     * room state. With a backend, active is left as it was; with none, the session is ended here.
     */
    fun stop() {
        screenCaptureData = null
        screenCaptureGranted = false
        screenShareSession = null
        pendingStartCallback = null
        val controller = videoSourceController
        if (!controller.closed) {
            if (controller.meta == null) {
                controller.lastAttempt = null
                controller.errorMessage = null
            }
            controller.reconcile()
        }
        if (!controller.closed) {
            controller.invalidateSource()
        }
        // Invalidates and cancels the connect job before the backend goes away, so it cannot
        // connect a destroyed core.
        connectGeneration.incrementAndGet()
        connectJob?.cancel()
        connectJob = null
        stopGeneration.incrementAndGet()
        val qoe = qoeTracker
        synchronized(qoe.lock) {
            qoe.endCall("USER_STOP", emptyMap())
        }
        val backend = mediaBackend
        // Read before stopScreenShare so STOPPED is reported only when sharing was on.
        val wasSharing = screenSharing
        backend?.stopScreenShare()
        if (wasSharing) {
            setLocalScreenState(ScreenShareState.STOPPED)
        }
        backend?.leave("client_leave")
        backend?.destroy()
        // Iterates over a copy because removeRemoteUser removes from remoteRenderers.
        for (remoteUserId in remoteRenderers.keys.toList()) {
            removeRemoteUser(remoteUserId)
        }
        mediaBackend = null
        roomId = null
        userId = null
        streamUsers.clear()
        remoteViews.clear()
        pendingUsers.clear()
        joinedPeers.clear()
        callGeneration.incrementAndGet()
        screenSharing = false
        signalingReady = false
        mediaReady = false
        lastStatusCode = null
        clearQualityState(null)
        if (backend == null) {
            onSessionEnded()
        }
    }

    /**
     * Two or more counted stalls make the reason BUFFERING_END; the count then goes back to zero.
     */
    fun onRemoteAudioPlaying(userId: String) {
        val stalls = audioStallCounts[userId] ?: 0
        val recoveredFromBuffering = stalls >= 2
        audioStallCounts[userId] = 0
        setRemoteAudioState(
            userId,
            RemoteAudioState.PLAYING,
            if (recoveredFromBuffering) RemoteStateReason.BUFFERING_END else RemoteStateReason.INTERNAL,
        )
    }

    fun onRemoteVideoPlaying(userId: String) {
        val stalls = videoStallCounts[userId] ?: 0
        val recoveredFromBuffering = stalls >= 2
        videoStallCounts[userId] = 0
        setRemoteVideoState(
            userId,
            RemoteVideoState.PLAYING,
            if (recoveredFromBuffering) RemoteStateReason.BUFFERING_END else RemoteStateReason.INTERNAL,
        )
    }

    /**
     * Runs once per start: active is cleared first, so repeated calls return early.
     */
    fun onSessionEnded() {
        if (!active) {
            return
        }
        active = false
        clearQualityState(null)
        joinReported = false
        signalingReady = false
        mediaReady = false
        setConnectionState(ConnectionState.DISCONNECTED)
        val ticker = durationTicker
        val handler = mainHandler
        if (ticker != null) {
            handler.removeCallbacks(ticker)
        }
        durationTicker = null
        // Captured before the reset and posted, so the leave event carries the real duration.
        val duration = callDurationSeconds
        callDurationSeconds = 0L
        handler.post {
            val sink = eventSink
            if (sink != null) {
                RtcEngine.dispatchEvent(sink.engine as RtcEngine) { listener -> listener.onLeaveChannel(duration) }
            }
        }
    }

    /**
     * Returns a no-op handle once disposed; otherwise the handle removes the listener.
     */
    fun addVideoSourceListener(listener: () -> Unit): DisposableHandle {
        if (disposed) {
            return DisposableHandle { }
        }
        listeners.add(listener)
        // The session may have been disposed while the listener was being added.
        if (disposed) {
            listeners.remove(listener)
        }
        return DisposableHandle { listeners.remove(listener) }
    }

    /**
     * Derives screen sharing from the controller status (SCREEN source in READY or SUSPENDED),
     * settles any pending start callback, syncs QoE, then notifies the listeners.
     */
    fun onVideoSourceStateChanged() {
        if (disposed) {
            return
        }
        val state = videoSourceController.buildStatus()
        val screenActive = state.actualSource == FrameSource2.SCREEN &&
            setOf(Phase.READY, Phase.SUSPENDED).contains(state.phase)
        if (screenSharing != screenActive) {
            screenSharing = screenActive
            setLocalScreenState(if (screenActive) ScreenShareState.STARTED else ScreenShareState.STOPPED)
        }
        val pending = pendingStartCallback
        if (pending != null) {
            val wantsScreen = pending.first
            val callback = pending.second
            // Failure is a FAILED phase or any error. A screen request settles once screen is
            // active; a non-screen request settles once the source is not SCREEN and the phase is
            // neither SWITCHING nor FAILED.
            val failed = state.phase == Phase.FAILED || state.error != null
            var settled = screenActive
            if (!wantsScreen) {
                settled = state.actualSource != FrameSource2.SCREEN &&
                    !setOf(Phase.SWITCHING, Phase.FAILED).contains(state.phase)
            }
            if (settled || failed) {
                // Cleared before the call so the callback fires once, with true only when settled
                // without failure.
                pendingStartCallback = null
                callback(settled && !failed)
            }
        }
        syncQoeMediaState()
        // Iterates over a copy, so listeners may remove themselves.
        for (listener in listeners.toList()) {
            listener()
        }
    }

    /**
     * Fires once per user per call, like the video version; elapsed is clamped at 0.
     */
    fun onFirstRemoteAudioFrame(timestamp: Long, userId: String) {
        if (firstAudioFrameUsers.add(userId)) {
            val qoe = qoeTracker
            synchronized(qoe.lock) {
                qoe.onFirstAudioFrame(userId)
            }
            val joinedAt = joinTimes[userId] ?: timestamp
            val sink = eventSink
            if (sink != null) {
                val elapsed = timestamp - joinedAt
                val elapsedMs = if (elapsed < 0L) 0L else elapsed
                RtcEngine.dispatchEvent(sink.engine as RtcEngine) { listener ->
                    listener.onFirstRemoteAudioFrame(userId, elapsedMs)
                }
            }
        }
    }

    companion object {
        /**
         * Key for stats, render-rate and quality state when a report has no user id.
         */
        private const val DEFAULT_STREAM_ID = "__p2p__"

        @JvmStatic
        fun longStat(key: String, values: Map<String, *>): Long? {
            val number = values[key] as? Number
            if (number != null) {
                return number.toLong()
            }
            return null
        }
    }
}
