package app.rtc3

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.EglBase
import org.webrtc.JavaI420Buffer
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpSender
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import app.rtc4.InteractiveVideoRuntimeConfig
import app.rtc4.DegradationPreference
import app.dispatch.TaskLambda
import webrtc.sender.RetryScheduler
import webrtc.sender.RtcVideoSenderPolicies
import app.audio.AudioOwnerUnavailableException
import app.audio2.AudioBinding
import app.audio2.AudioBindingFactory
import app.audio2.ExternalAudioDelivery
import app.audio2.MediaSessionCore
import render.RtcTarget

/**
 * WHIP publisher: captures the camera (or a screen / external source), keeps a local preview,
 * and publishes audio and video to a WHIP endpoint over one send-only PeerConnection. The offer
 * is POSTed as application/sdp and the answer is applied as the remote description; lost
 * connections are recovered with ICE restarts, then PeerConnection rebuilds.
 *
 * Work that touches the capture graph runs on one lifecycle thread ([captureExecutor]); results
 * reach callers on the main thread. Every session carries a generation ([sessionGeneration]) so
 * callbacks of an older session are dropped.
 */
class WhipClient(
    appContext: Context,
    @JvmField val scope: CoroutineScope,
    localRender: RtcTarget?,
    sharedContext: EglBase.Context?,
    @JvmField val config: StreamConfig,
) {
    /** Holds one job at a time; `value` is null when nothing runs. */
    class JobSlot {
        @Volatile
        @JvmField
        var value: Job? = null

        /** The same job as [value]; [replace] sets both. */
        @Volatile
        @JvmField
        var job: Job? = null

        fun replace(job: Job?) {
            val previous = value
            value = job
            this.job = job
            if (previous !== job) previous?.cancel()
        }

        fun cancel() = replace(null)
    }

    @JvmField val appContext: Context = appContext.applicationContext ?: appContext
    @JvmField val eglContext: EglBase.Context? = sharedContext
    @JvmField var localRenderer: RtcTarget? = localRender
    @JvmField val sessionConfig: WhipConfig = WhipConfig(config)
    @JvmField val mainHandler: Handler = Handler(Looper.getMainLooper())
    /** Releases WebRTC objects off the caller's thread. */
    @JvmField val releaseScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @JvmField @Volatile var captureLifecycleThread: Thread? = null
    @JvmField val captureExecutor: ExecutorService = Executors.newSingleThreadExecutor(LifecycleThreadFactory(this, 0))

    // Locks
    @JvmField val holderLock = Any()
    @JvmField val holderStateLock: Any = holderLock
    @JvmField val captureLock = Any()
    @JvmField val trackLock = Any()
    /** Guards the preview sinks: [trackLock]. */
    @JvmField val sinkLock: Any = trackLock
    @JvmField val audioLock = Any()
    /** Guards [connection] ([activeHolder]): the same lock as [holderLock]. */
    @JvmField val connectionLock: Any = holderLock
    /** Guards the publish route ([whipHost], [hostHeader], [publishTarget]) against the stream loop. */
    @JvmField val streamLoopLock = Any()
    @JvmField val teardownLock = Any()
    @JvmField val quarantineLock = Any()
    @JvmField val pipelineLock = Any()
    @JvmField val stateLock = Any()

    // Publishing state
    @JvmField @Volatile var publishing = false
    @JvmField @Volatile var stopped = false
    @JvmField @Volatile var released = false
    @JvmField @Volatile var restarting = false
    @JvmField @Volatile var joined = false
    @JvmField @Volatile var whipHost: String? = null
    @JvmField @Volatile var hostHeader: String? = null
    @JvmField @Volatile var publishTarget: HttpRoute? = null
    @JvmField @Volatile var resourceUrl: String = ""
    /** Attempt id of the current publish, taken from elapsedRealtime when the publish starts. */
    @JvmField @Volatile var publishStartTime = 0L
    /** [publishStartTime] as the room's route update reads it. */
    val publishDuration: Long get() = publishStartTime
    /** [publishStartTime] under the name the publish teardown clears. */
    var publishStartMs: Long
        get() = publishStartTime
        set(value) { publishStartTime = value }
    /** elapsedRealtime of the last uplink stats poll ([startHealthMonitor]); 0 while not publishing. */
    @JvmField @Volatile var lastStatsMs = 0L
    /** When the current reconnect began (elapsedRealtime), 0 while connected. */
    @JvmField @Volatile var reconnectStartedAt = 0L
    @JvmField @Volatile var scheduleCount = 0
    /** The reconnect attempt ([scheduleCount]) under the name SDP failure reports read. */
    val dedupKey: Int get() = scheduleCount
    @JvmField @Volatile var pcState: PeerConnection.PeerConnectionState? = null
    @JvmField @Volatile var iceState: PeerConnection.IceConnectionState? = null
    @JvmField @Volatile var activeHolder: PeerConnectionHolder? = null
    /** [activeHolder] as the WHIP session reads it. */
    val peerConnectionHandle: PeerConnectionHolder? get() = activeHolder
    /** [activeHolder] under the name the publish teardown swaps out under [connectionLock]. */
    var connection: PeerConnectionHolder?
        get() = activeHolder
        set(value) { activeHolder = value }
    @JvmField @Volatile var localDescription: SessionDescription? = null
    @JvmField @Volatile var remoteDescription: SessionDescription? = null
    @JvmField @Volatile var videoSender: RtpSender? = null
    /** Sender of the audio transceiver; [applyAudioBitrate] caps its bitrate. */
    @JvmField @Volatile var audioSender: RtpSender? = null
    @JvmField @Volatile var holderEpoch = 0L
    @JvmField var connectTimeoutMs = 10_000L
    @JvmField var readTimeoutMs = 10_000L
    @JvmField var maxHttpRetries = 3
    @JvmField var retryDelayMs = 1000L
    /** Bytes of outbound video reported by the stats; 0 until real media has left. */
    @JvmField @Volatile var blackFrameCount = 0L

    // Generations
    @JvmField val sessionGeneration = AtomicLong(0L)
    @JvmField val publishSession = sessionGeneration
    @JvmField val previewGeneration = AtomicLong(0L)
    @JvmField val startGeneration = AtomicLong(0L)
    @JvmField val captureGeneration = AtomicLong(0L)
    @JvmField val trackGeneration = AtomicLong(0L)
    @JvmField val sourceGeneration = AtomicLong(0L)
    @JvmField val publishGeneration = AtomicLong(0L)
    @JvmField val screenGeneration = AtomicLong(0L)
    @JvmField val lastRequestId = AtomicLong(0L)
    @JvmField val liveHolders = AtomicInteger(0)
    @JvmField
    val pendingHolders = AtomicInteger(0)
    @JvmField val connectionCloses = AtomicInteger(0)
    @JvmField val quarantined = AtomicBoolean(false)
    @JvmField val lifecycleActive = AtomicBoolean(false)
    @JvmField val stopInProgress = AtomicBoolean(false)
    @JvmField val startPending = AtomicBoolean(false)
    @JvmField val restartPending = AtomicBoolean(false)
    @JvmField val teardownPending = AtomicBoolean(false)
    /** Set while an outbound-stall recovery runs ([teardownPending]). */
    @JvmField val stallRecoveryStarted = teardownPending
    @JvmField val reconnectQueued = AtomicBoolean(false)

    // Jobs
    @JvmField val previewJobSlot = JobSlot()
    @JvmField val captureJobSlot = JobSlot()
    /** The disconnect grace ([previewJobSlot]) and the ICE restart / rebuild loop ([captureJobSlot]). */
    @JvmField val pendingReconnect = previewJobSlot
    @JvmField val pendingRebuild = captureJobSlot
    @JvmField @Volatile var iceConnectTimeoutJob: Job? = null
    /** A restart waiting to run; [cancelRetryTimer] cancels it and publish teardown drops it. */
    @JvmField @Volatile var pendingRestart: Job? = null
    @JvmField @Volatile var statsJob: Job? = null
    @JvmField @Volatile var blackFrameJob: Job? = null
    @JvmField @Volatile var blackFrameSession = 0L

    // Capture graph
    @JvmField @Volatile var eglBase: EglBase? = null
    @JvmField @Volatile var peerFactory: PeerConnectionFactory? = null
    @JvmField @Volatile var videoSource: VideoSource? = null
    @JvmField @Volatile
    var videoTrack: VideoTrack? = null
    @JvmField @Volatile var audioSource: AudioSource? = null
    @JvmField @Volatile var audioTrack: AudioTrack? = null
    @JvmField @Volatile var textureHelper: SurfaceTextureHelper? = null
    @JvmField @Volatile var videoCapturer: VideoCapturer? = null
    @JvmField @Volatile var savedCapturer: CameraVideoCapturer? = null
    @JvmField @Volatile var fallbackCapturer: CameraVideoCapturer? = null
    @JvmField @Volatile var savedFormat: CameraCaptureDecision? = null
    @JvmField @Volatile var capturerObserver: CapturerObserver? = null
    @JvmField @Volatile
    var screenCapturer: ScreenCapturerAndroid? = null
    @JvmField @Volatile internal var screenSource: VideoSourceController2? = null
    @JvmField @Volatile var screenShareHost: Any? = null
    @JvmField @Volatile var screenShareActive = false
    @JvmField val extraPreviewSinks: MutableList<VideoSink> = java.util.concurrent.CopyOnWriteArrayList()
    @JvmField @Volatile var captureActive = false
    @JvmField @Volatile var cameraEnabled = true
    @JvmField @Volatile var videoEnabled = true
    @JvmField @Volatile var previewRequested = false
    /** Set once startPreview has initialised capture (camera or audio-only), in both branches of ClientTask. */
    @JvmField @Volatile var audioOnlyCapture = false
    @JvmField @Volatile var helperReleased = false
    @JvmField @Volatile var graphStale = false
    @JvmField @Volatile var cameraStopped = false
    @JvmField @Volatile var camera2Fallback = false
    /** Set once the camera delivered its first frame after the last (re)start. */
    @JvmField @Volatile var captureFrozen = false
    /** elapsedRealtime of the last first frame. */
    @JvmField @Volatile var resetEpoch = 0L
    @JvmField @Volatile var lastRestartMs = 0L
    @JvmField @Volatile var captureRestartCount = 0
    @JvmField @Volatile var captureErrorCount = 0
    @JvmField @Volatile var captureWidth = config.width
    @JvmField @Volatile var captureHeight = config.height
    @JvmField @Volatile var captureFps = config.fps
    @JvmField @Volatile var captureFailureReason: String? = null
    @JvmField @Volatile var captureFailure: ErrorReason? = null
    @JvmField @Volatile var teardownFuture: CompletableFuture<CaptureTeardownResult>? = null
    @JvmField @Volatile var teardownIncludesCamera = false
    @JvmField @Volatile var lifecycleFuture: CompletableFuture<Boolean>? = null
    @JvmField @Volatile var quarantineFuture: CompletableFuture<Boolean>? = null
    @JvmField @Volatile var pendingGrant: Any? = null
    private val cleanupCallbacks = java.util.concurrent.ConcurrentLinkedQueue<() -> Unit>()

    // Settings pushed by the room's publish controller
    /** The room's audio owner, whose audio engine this publisher sends from. */
    @JvmField @Volatile var sourceOwner: MediaSessionCore? = null

    fun setSourceOwner(owner: MediaSessionCore?) {
        sourceOwner = owner
    }
    /** The audio binding the publisher's factory is built on; null until [getAudioBridge] makes it. */
    @JvmField @Volatile internal var audioBridge: AudioBinding? = null
    /** [audioBridge] as the publish teardown names it. */
    internal val audioBackend: AudioBinding? get() = audioBridge

    /**
     * The audio binding, made on first use from a lease of the room's audio owner (as
     * RtcCallCore.createMediaGraph does). Throws AudioOwnerUnavailableException without an owner
     * or when another session holds the lease.
     */
    internal fun getAudioBridge(): AudioBinding {
        audioBridge?.let { return it }
        val owner = sourceOwner ?: throw AudioOwnerUnavailableException()
        val lease = owner.open() ?: throw AudioOwnerUnavailableException()
        return AudioBindingFactory.create(appContext, lease, ExternalAudioDelivery.instance).also { audioBridge = it }
    }
    /** Set when the camera permission is missing: the camera is never opened. */
    @JvmField @Volatile var noCameraAccess = false
    /** Rotation of camera frames; PRESERVE_SOURCE keeps the rotation the source gave. */
    @JvmField @Volatile var rotationPolicy: SourcePolicy = SourcePolicy.FOLLOW_DEVICE
    var orientationPolicy: SourcePolicy
        get() = rotationPolicy
        set(value) { rotationPolicy = value }
    /** Whether the audio track is sent; written under [stateLock], applied by [applySendState]. */
    @JvmField var audioSendEnabled = true
    /** While set, neither audio nor video is sent ([updatePublishGate]). */
    @JvmField @Volatile var publishPermissionRevoked = false
    @JvmField @Volatile var idleTimeoutMs = 0L
    @JvmField @Volatile var publishRetryIntervalMs = 1000L
    /** Bitrate bounds (kbps) that win over the config's; applied by [publishRuntimeConfig]. */
    @JvmField @Volatile var resolutionOverride: VideoBitrateRange? = null
    /** The runtime config last applied; its revision tells a sender policy still current. */
    @Volatile var runtimeSnapshot = InteractiveVideoRuntimeConfig(
        config.width, config.height, config.fps, config.minVideoBitrateKbps, config.maxVideoBitrateKbps,
        config.enableAdaptiveBitrate, DegradationPreference.Balanced, app.rtc4.VideoSource2.CAMERA, 0L,
    )
    /** Frame observers of the room; guarded by [trackLock]. */
    @JvmField @Volatile var sinkList: List<Any?> = emptyList()
    /** Callback targets of the current capture pipeline; guarded by [pipelineLock]. */
    @JvmField var callbackTargets: VideoProcessingCallbackTargets? = null
    /** Texture converter of the capture pipeline, made on first use; guarded by [pipelineLock]. */
    @JvmField internal var textureConverter: TextureFrameConverter? = null
    /** The pipeline release still running (TaskLambda kind 6); guarded by [pipelineLock]. */
    @JvmField var pendingRelease: pipeline.LayerKind? = null
    /**
     * A capture request waiting to be applied on the frame path; its type was stripped from the
     * build, so it stays null.
     */
    @JvmField val pendingCapture = java.util.concurrent.atomic.AtomicReference<Any?>(null)
    /** The processors and observers camera frames pass through; empty unless some are set. */
    @JvmField @Volatile var pipeline = VideoProcessingPipeline(emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
    /** Device name of the camera the capturer opened, and the enumerator it came from. */
    @JvmField @Volatile var cameraName: String? = null
    @JvmField @Volatile var cameraEnumerator: CameraEnumerator? = null
    /** Each warning of the frame path is logged once per client. */
    @JvmField var warnedNoTexture = false
    @JvmField var warnedNoTextureImpl = false
    @JvmField var warnedCpuStage = false
    /** Told when screen capture stops (false). */
    @JvmField @Volatile var screenStopCallback: ((Boolean) -> Any?)? = null

    // Listeners
    /** Local capture state (camera started, stopped, failed). */
    @JvmField @Volatile var failureCallback: ((CallState, CallErrorCode) -> Unit)? = null
    /** Publisher connection state: state, message, extras. */
    @JvmField @Volatile var stateListener: ((ConnectionState, String?, Map<String, Any?>?) -> Unit)? = null
    /** Uplink statistics. */
    @JvmField @Volatile var stateCallback: ((Any?) -> Any?)? = null

    // Outbound-stall watch (WhipQoeReporter)
    /** elapsedRealtime of the last frame the capturer delivered ([createObserver]); 0 before the first. */
    @JvmField @Volatile var lastCaptureFrameTime = 0L
    /** elapsedRealtime since which outbound video has stalled while capture is live; 0 while it flows. */
    @JvmField @Volatile var outboundStallSince = 0L
    /** Extras of the last state dispatched ([dispatchState]); a stall report adds its reason to them. */
    @JvmField @Volatile var lastDiagnostics: Map<String, Any?>? = null

    // ---------------------------------------------------------------- sessions and state

    fun isActive(): Boolean = !released && !quarantined.get()

    fun isActiveSession(sessionId: Long): Boolean =
        !released && sessionId != 0L && sessionGeneration.get() == sessionId

    fun isSessionCurrent(sessionId: Long): Boolean = isActiveSession(sessionId)

    /** Whether a publish is live: publishing, not stopped, not released or quarantined. */
    fun isCurrentSession(): Boolean = publishing && !stopped && isActive()

    /** Whether [sessionId] is the current session; a stale one is logged with its [source]. */
    fun checkSession(sessionId: Long, source: String): Boolean {
        if (isActiveSession(sessionId)) return true
        WhipHelper.logVerbose(TAG, "Drop stale WHIP $source: session=$sessionId current=${sessionGeneration.get()}")
        return false
    }

    /** A stall recovery starts at [now] (elapsedRealtime): the reconnect clock starts unless running. */
    fun markRecovery(now: Long) {
        if (reconnectStartedAt == 0L) reconnectStartedAt = now
    }

    /** [extras] with the protocol and [reason] set. */
    fun withReason(extras: Map<String, Any?>?, reason: String): Map<String, Any?> {
        val merged = LinkedHashMap<String, Any?>(extras ?: emptyMap())
        merged["protocol"] = "whip"
        merged["reason"] = reason
        return merged
    }

    /** Posts a state to the listener on the main thread. */
    fun dispatchState(state: ConnectionState, message: String?, extras: Map<String, Any?>?) {
        if (extras != null) lastDiagnostics = extras
        val listener = stateListener ?: return
        val task = Runnable {
            try {
                listener(state, message, extras)
            } catch (e: Exception) {
                WhipHelper.logWarnWithThrowable(TAG, "state listener failed for $state", e)
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else mainHandler.post(task)
    }

    /** Dispatches the state unless it belongs to an older publish attempt. */
    fun emitState(attempt: Long, state: ConnectionState, message: String?, extras: Map<String, Any?>?) {
        val current = publishStartTime
        if (attempt > 0L && current > 0L && attempt != current) {
            WhipHelper.logVerbose(TAG, "Drop stale WHIP state $state: attempt=$attempt active=$current")
            return
        }
        dispatchState(state, message, extras)
    }

    fun reportState(attempt: Long, state: ConnectionState, message: String?, extras: Map<String, Any?>?) =
        emitState(attempt, state, message, extras)

    fun emitStateForSession(attempt: Long, state: ConnectionState, message: String?, extras: Map<String, Any?>?) =
        emitState(attempt, state, message, extras)

    fun emitStateForAttempt(sessionId: Long, attempt: Long, state: ConnectionState, message: String?, extras: Map<String, Any?>?) =
        emitStateForSession(sessionId, attempt, state, message, extras)

    /** Dispatches the state only while [sessionId] is the current session. */
    fun emitStateForSession(
        sessionId: Long,
        attempt: Long,
        state: ConnectionState,
        message: String?,
        extras: Map<String, Any?>?,
    ) {
        if (!isActiveSession(sessionId)) return
        emitState(attempt, state, message, extras)
    }

    /** Common extras of reconnect and failure events. */
    fun buildEventExtras(attempt: Any?, reason: String): LinkedHashMap<String, Any?> {
        val extras = LinkedHashMap<String, Any?>()
        extras["protocol"] = "whip"
        extras["reason"] = reason
        extras["reconnect_attempt"] = attempt
        val started = reconnectStartedAt
        if (started > 0L) {
            extras["reconnect_elapsed_ms"] = (SystemClock.elapsedRealtime() - started).coerceAtLeast(0L)
        }
        val route = publishTarget
        if (route != null) extras["url"] = route.displayUrl()
        return extras
    }

    /** Marks the start of a reconnect, once per outage. */
    fun recordStartTime() {
        if (reconnectStartedAt == 0L) {
            reconnectStartedAt = SystemClock.elapsedRealtime()
        }
    }

    fun resetSessionCounters(connected: Boolean) {
        scheduleCount = 0
        if (connected) reconnectStartedAt = 0L
    }

    fun resetFrameCounters(stopped: Boolean) {
        if (stopped) {
            captureFrozen = false
            resetEpoch = 0L
        }
        captureErrorCount = 0
    }

    // ---------------------------------------------------------------- publish

    /** Starts publishing to [whipHost]; [attempt] of 0 starts a new attempt. */
    fun startPublish(attempt: Long) {
        if (released) return
        stopped = false
        publishing = true
        previewRequested = true
        publishStartTime = if (attempt > 0L) attempt else SystemClock.elapsedRealtime()
        resetSessionCounters(true)
        val sessionRef = kotlin.jvm.internal.Ref.LongRef()
        sessionRef.element = sessionGeneration.incrementAndGet()
        val startedAttempt = publishStartTime
        scope.launch(Dispatchers.IO) { WhipPublishCoroutine(this@WhipClient, sessionRef, startedAttempt) }
    }

    /** Starts the local preview without publishing. */
    fun startPreview() {
        if (released) return
        previewRequested = true
        if (!startPending.compareAndSet(false, true)) {
            // The running start replays the request when it finishes.
            previewGeneration.incrementAndGet()
            return
        }
        launchStartJob(previewGeneration.incrementAndGet())
    }

    /**
     * Starts the preview of [generation] on the capture thread. A failed start that is still
     * current reports Failed; a request that arrived meanwhile is replayed under a new generation.
     */
    fun launchStartJob(generation: Long) {
        scope.launch(Dispatchers.IO, block = WhipCoroutine(1, generation, null, this).asBlock())
    }

    /** The route to POST the offer to, from [publishTarget] or [whipHost]. */
    fun whipMediaRoute(): HttpRoute {
        val target = publishTarget
        if (target != null) return target
        val host = whipHost?.trim().orEmpty()
        return HttpRoute(host, hostHeader?.trim()?.takeIf { it.isNotEmpty() })
    }

    fun createPeerConnection(sessionId: Long, attempt: Long): PeerConnection? {
        val factory = peerFactory ?: return null
        val rtcConfig = PeerConnection.RTCConfiguration(emptyList())
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        return factory.createPeerConnection(rtcConfig, WhipPeerObserver(this, sessionId, attempt))
    }

    /** Adds the local tracks to [holder] as send-only transceivers, video first. */
    fun attachTracks(holder: PeerConnectionHolder) {
        holderEpoch = holder.epoch
        val videoRef = kotlin.jvm.internal.Ref.ObjectRef<org.webrtc.RtpTransceiver?>()
        val audioRef = kotlin.jvm.internal.Ref.ObjectRef<org.webrtc.RtpTransceiver?>()
        holder.withConnection(AddTransceiversAction(videoRef, videoTrack, audioRef, this, false))
        videoSender = videoRef.element?.sender
        audioSender = audioRef.element?.sender
    }

    fun configureAudio() {
        synchronized(audioLock) {
            if (audioTrack != null) return
            val factory = peerFactory ?: return
            val constraints = MediaConstraints()
            val source = factory.createAudioSource(constraints)
            audioSource = source
            audioTrack = factory.createAudioTrack("ARDAMSa0", source)
        }
    }

    /**
     * POSTs the offer to the WHIP endpoint. Returns [NegotiationSuccess], or a [TransientFailure]
     * (network trouble, 5xx, 429: worth a retry) or a [FatalFailure] (any other HTTP error).
     */
    fun postSdpOffer(route: HttpRoute, offer: SessionDescription, sessionId: Long, attempt: Long, isRebuild: Boolean): Any {
        val phase = if (isRebuild) "PC_REBUILD" else "WHIP_POST"
        var lastFailure: Any? = null
        for (attemptIndex in 0..maxHttpRetries.coerceAtLeast(0)) {
            if (!isActiveSession(sessionId)) break
            var connection: HttpURLConnection? = null
            try {
                val conn = URL(route.url).openConnection() as HttpURLConnection
                connection = conn
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/sdp")
                conn.setRequestProperty("Accept", "application/sdp")
                route.hostHeader?.takeIf { it.isNotBlank() }?.let { conn.setRequestProperty("Host", it) }
                conn.connectTimeout = connectTimeoutMs.toInt()
                conn.readTimeout = readTimeoutMs.toInt()
                conn.doOutput = true
                conn.useCaches = false
                conn.outputStream.use { it.write(ensureCrlf(offer.description).toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                val requestId = conn.getHeaderField("X-Request-ID")
                if (code == 200 || code == 201) {
                    val answer = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    if (answer.isBlank()) {
                        return FatalFailure(
                            detail = "WHIP answer is empty", errorCode = "whip_empty_answer", phase = phase,
                            httpStatus = code, classificationSource = "HTTP_RESPONSE_BODY",
                            transportDetailCode = "EMPTY_SDP_ANSWER", serverRequestId = requestId,
                        )
                    }
                    val location = conn.getHeaderField("Location")
                    if (location != null) {
                        resourceUrl = runCatching { java.net.URI(route.url).resolve(location).toString() }.getOrDefault(location)
                    }
                    return NegotiationSuccess(answer, location)
                }
                val transient = code >= 500 || code == 429 || code == 408
                val failure = if (transient) {
                    TransientFailure(
                        detail = "WHIP HTTP $code", errorCode = "whip_http_$code", phase = phase, httpStatus = code,
                        classificationSource = "HTTP_STATUS", transportDetailCode = "HTTP_$code", serverRequestId = requestId,
                    )
                } else {
                    return FatalFailure(
                        detail = "WHIP HTTP $code", errorCode = "whip_http_$code", phase = phase, httpStatus = code,
                        classificationSource = "HTTP_STATUS", transportDetailCode = "HTTP_$code", serverRequestId = requestId,
                    )
                }
                lastFailure = failure
            } catch (e: SocketTimeoutException) {
                lastFailure = TransientFailure(
                    detail = "WHIP request timed out", cause = e, errorCode = "connect_timeout", phase = phase,
                    classificationSource = "JAVA_EXCEPTION", transportDetailCode = "TIMEOUT",
                )
            } catch (e: Exception) {
                lastFailure = TransientFailure(
                    detail = "WHIP request failed: ${e.message}", cause = e, errorCode = "network_error", phase = phase,
                    classificationSource = "JAVA_EXCEPTION", transportDetailCode = "NETWORK_ERROR",
                )
            } finally {
                runCatching { connection?.disconnect() }
            }
            if (attemptIndex < maxHttpRetries) Thread.sleep(retryDelayMs.coerceAtLeast(0L))
        }
        return lastFailure ?: TransientFailure(
            detail = "WHIP session superseded", errorCode = "cancelled", phase = phase,
            classificationSource = "SDK", transportDetailCode = "CANCELLED",
        )
    }

    /** An SDP step failed: a rebuild keeps reconnecting, an initial publish stops publishing. */
    fun reportSdpFailure(sessionId: Long, attempt: Long, isRebuild: Boolean, phase: String, error: String?) {
        if (!isActiveSession(sessionId)) return
        val message = "$phase failed: ${error ?: "unknown"}"
        val errorCode = "sdp_" + phase.lowercase(java.util.Locale.US)
        val stage = if (isRebuild) "pc_rebuild" else "initial_publish"
        WhipHelper.logWarn(TAG, "WHIP $message")
        if (isRebuild) {
            scope.launch(Dispatchers.Main) {
                SdpRetryReporter(this@WhipClient, sessionId, attempt, message, stage, errorCode, phase).invoke(this)
            }
        } else {
            scope.launch(Dispatchers.Main) {
                SdpFailureReporter(this@WhipClient, sessionId, attempt, message, stage, errorCode, phase).invoke(this)
            }
        }
    }

    /** Clears the publish's media counters; [stopped] also drops the diagnostics of the last state. */
    fun resetMediaState(stopped: Boolean) {
        blackFrameCount = 0L
        outboundStallSince = 0L
        if (stopped) lastDiagnostics = null
    }

    /** Detaches the video track from the publish's sender; the track stays with the preview. */
    fun releaseVideoTrack() {
        val sender = videoSender ?: return
        videoSender = null
        runCatching { sender.setTrack(null, false) }
    }

    /** Detaches the audio capture from the publish's sender; the track and source are released next. */
    fun releaseCaptureSource() {
        val sender = audioSender ?: return
        audioSender = null
        runCatching { sender.setTrack(null, false) }
    }

    /** Closes a PeerConnection taken out of [connection]. */
    fun closeConnection(holder: PeerConnectionHolder) = releaseHolder(holder)

    /** Releases the current PeerConnection; capture is kept. */
    fun resetTransport() {
        val holder = synchronized(holderLock) {
            val current = activeHolder
            activeHolder = null
            current
        }
        if (holder != null) {
            connectionCloses.incrementAndGet()
            releaseHolder(holder)
        }
    }

    fun releaseHolder(holder: PeerConnectionHolder) {
        liveHolders.incrementAndGet()
        if (!holder.close(SessionTask(this, 0))) {
            liveHolders.decrementAndGet()
        }
    }

    /** Builds a new PeerConnection on the existing capture pipeline and publishes again. */
    suspend fun rebuildSession(attempt: Long) {
        if (!publishing || stopped) return
        resetTransport()
        val sessionRef = kotlin.jvm.internal.Ref.LongRef()
        sessionRef.element = sessionGeneration.incrementAndGet()
        WhipPublishCoroutine(this, sessionRef, attempt)
    }

    fun unregisterNetworkListener() {
        NetworkStateManager.getInstance().listeners.remove(networkListener)
    }

    @JvmField val networkListener = NetworkChangeListener(this)

    /** Tears everything down; [callback] runs once the PeerConnection and capture are released. */
    fun stopClient(callback: (() -> Unit)?) {
        stopped = true
        publishing = false
        previewRequested = false
        sessionGeneration.incrementAndGet()
        previewGeneration.incrementAndGet()
        cancelReconnect()
        cancelTimeoutJob()
        cancelStatsJob()
        cancelBlackFrameBootstrap("stop")
        unregisterNetworkListener()
        emitState(0L, ConnectionState.Stopped, "stopped", mapOf("protocol" to "whip"))
        if (callback != null) cleanupCallbacks.add(callback)
        cleanupResources()
        beginCaptureTeardown("stop_client", false, null, false)
    }

    /** Releases the publishing resources (PeerConnection, audio) after a failed or ended publish. */
    fun cleanupResources() {
        cancelTimeoutJob()
        cancelStatsJob()
        cancelBlackFrameBootstrap("cleanup")
        localDescription = null
        remoteDescription = null
        videoSender = null
        audioSender = null
        resetTransport()
        scheduleCleanup()
    }

    /** Runs the queued cleanup callbacks once no PeerConnection is left to dispose. */
    fun scheduleCleanup() {
        if (liveHolders.get() > 0) return
        if (!reconnectQueued.compareAndSet(false, true)) return
        mainHandler.post {
            reconnectQueued.set(false)
            drainCleanupCallbacks()
        }
    }

    fun drainCleanupCallbacks() {
        if (liveHolders.get() > 0) return
        while (true) {
            val callback = cleanupCallbacks.poll() ?: break
            try {
                callback()
            } catch (e: Exception) {
                WhipHelper.logWarnWithThrowable(TAG, "cleanup callback failed", e)
            }
        }
    }

    // ---------------------------------------------------------------- reconnect jobs

    fun cancelTimeoutJob() {
        iceConnectTimeoutJob?.cancel()
        iceConnectTimeoutJob = null
    }

    fun cancelIceTimeout() = cancelTimeoutJob()

    fun cancelIceConnectTimeout() = cancelTimeoutJob()

    /** Stops the black frames that keep the encoder fed without a camera. */
    fun cancelKeepAlive() = cancelBlackFrameBootstrap("keep_alive")

    fun cancelReconnectJob() = cancelReconnect()

    fun cancelPreviewJob() = previewJobSlot.cancel()

    fun cancelCaptureJob() = captureJobSlot.cancel()

    fun cancelRetryTimer() {
        pendingRestart?.cancel()
        pendingRestart = null
    }

    fun cancelStatsJob() {
        statsJob?.cancel()
        statsJob = null
    }

    fun cancelReconnect() {
        cancelPreviewJob()
        cancelCaptureJob()
        cancelRetryTimer()
    }

    fun scheduleRetryWithEpoch(epoch: Long) = scheduleRetryJob(epoch)

    /** Starts the reconnect loop unless one is running: ICE restarts first, then rebuilds. */
    fun scheduleRetryJob(attempt: Long) {
        if (stopped || !publishing) return
        if (captureJobSlot.value?.isActive == true) return
        recordStartTime()
        val deadline = reconnectStartedAt + RECONNECT_WINDOW_MS
        captureJobSlot.replace(scope.launch(Dispatchers.IO) { runIceRestart(this, deadline, attempt) })
    }

    /** After a disconnect, waits a grace period before starting the reconnect loop. */
    fun launchPreviewJob(attempt: Long) {
        previewJobSlot.replace(scope.launch { disconnectGraceCoroutine(this, this@WhipClient, attempt) })
    }

    /** Polls the uplink while connected; outbound video bytes end the black-frame bootstrap. */
    fun startHealthMonitor(sessionId: Long, attempt: Long) {
        cancelStatsJob()
        statsJob = scope.launch(Dispatchers.IO) {
            while (isActive && isActiveSession(sessionId) && publishing) {
                val holder = activeHolder
                if (holder != null) {
                    holder.withConnection { pc: PeerConnection ->
                        pc.getStats { report ->
                            lastStatsMs = SystemClock.elapsedRealtime()
                            var bytes = 0L
                            for (stats in report.statsMap.values) {
                                if (stats.type != "outbound-rtp") continue
                                val kind = stats.members["kind"] ?: stats.members["mediaType"]
                                if (kind == "video") bytes += (stats.members["bytesSent"] as? Number)?.toLong() ?: 0L
                            }
                            if (bytes > 0L && isActiveSession(sessionId)) blackFrameCount = bytes
                        }
                    }
                }
                delay(HEALTH_INTERVAL_MS)
            }
        }
    }

    // ---------------------------------------------------------------- black frames

    /** Without a camera or screen source, sends black frames so the encoder starts. */
    fun ensureBlackFrameJob(sessionId: Long) {
        if (cameraEnabled || screenShareActive || blackFrameJob?.isActive == true) return
        blackFrameSession = sessionId
        blackFrameJob = scope.launch(Dispatchers.Default) { runBlackFrameBootstrap(this@WhipClient, sessionId) }
    }

    fun isBlackFrameTrackReady(): Boolean = videoSource != null && videoTrack != null

    fun getBlackFrameCount(): Long = blackFrameCount

    /** Sends one black I420 frame to the video source. */
    fun pushBlackFrame(): Boolean {
        val observer = videoSource?.capturerObserver ?: return false
        val width = captureWidth.coerceAtLeast(2) and 1.inv()
        val height = captureHeight.coerceAtLeast(2) and 1.inv()
        val buffer = JavaI420Buffer.allocate(width, height)
        fillPlane(buffer.dataY, 0)
        fillPlane(buffer.dataU, 128)
        fillPlane(buffer.dataV, 128)
        val frame = VideoFrame(buffer, 0, TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()))
        return try {
            observer.onFrameCaptured(frame)
            true
        } catch (e: Exception) {
            false
        } finally {
            frame.release()
        }
    }

    fun cancelBlackFrame(sessionId: Long) {
        if (blackFrameSession == sessionId) {
            blackFrameJob = null
        }
    }

    fun cancelBlackFrameBootstrap(reason: String) {
        val job = blackFrameJob ?: return
        blackFrameJob = null
        job.cancel()
        WhipHelper.logVerbose(TAG, "Black-frame bootstrap cancelled: $reason")
    }

    // ---------------------------------------------------------------- capture thread

    /**
     * Runs [work] on the capture thread and hands its Boolean result to [callback] on the main
     * thread. A throwing step reports false.
     */
    fun enqueueStartWithCallback(label: String, coalesceLatest: Boolean, callback: (Boolean) -> Unit, work: () -> Any?) {
        val done = AtomicBoolean(false)
        val task = ChannelConnectTask(work, label, done, callback, this)
        try {
            captureExecutor.execute { task.invoke() }
        } catch (e: java.util.concurrent.RejectedExecutionException) {
            WhipHelper.logInfo(TAG, "$label rejected: capture executor is shut down")
            runOnceOnMain(done, callback, false)
        }
    }

    fun runCaptureStep(label: String, waive: Boolean, task: () -> Any?): Boolean = runOnCaptureThread(label, waive, task)

    fun runOnGlThread(label: String, waive: Boolean = false, task: () -> Any?): Boolean = runOnCaptureThread(label, waive, task)

    /** Runs [task] on the capture thread and waits for it; false when skipped or failed. */
    fun runOnCaptureThread(label: String, waive: Boolean, task: () -> Any?): Boolean {
        if (Thread.currentThread() === captureLifecycleThread) {
            return guardedRun(label, waive, task)
        }
        val future = CompletableFuture<Boolean>()
        try {
            captureExecutor.execute { future.complete(guardedRun(label, waive, task)) }
        } catch (e: java.util.concurrent.RejectedExecutionException) {
            return false
        }
        return try {
            future.get(CAPTURE_STEP_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            WhipHelper.logWarn(TAG, "$label did not finish on the capture thread: ${e.message}")
            false
        }
    }

    private fun guardedRun(label: String, waive: Boolean, task: () -> Any?): Boolean {
        var result = false
        GuardedTask(this, waive, { result = false; Unit }, label, true, { result = task() == true; Unit }).run()
        return result
    }

    /** Delivers [result] to [callback] on the main thread, at most once per [done] flag. */
    fun runOnceOnMain(done: AtomicBoolean, callback: Function1<*, *>, result: Boolean?) {
        if (!done.compareAndSet(false, true)) return
        @Suppress("UNCHECKED_CAST")
        val target = callback as (Boolean) -> Any?
        mainHandler.post { target(result == true) }
    }

    // ---------------------------------------------------------------- capture graph

    fun shouldSendVideo(): Boolean =
        !publishPermissionRevoked && videoEnabled &&
            ((cameraEnabled && !noCameraAccess) || screenShareActive)

    /** Applies the audio and video send flags to the tracks. */
    fun applySendState() {
        applyVideoSenderState(false)
        val sendAudio = synchronized(stateLock) { audioSendEnabled } && !publishPermissionRevoked
        synchronized(audioLock) {
            val track = audioTrack ?: return
            if (track.enabled() != sendAudio) runCatching { track.setEnabled(sendAudio) }
        }
    }

    /** Re-evaluates whether anything may be sent after [publishPermissionRevoked] changed. */
    fun updatePublishGate(reason: String) {
        WhipHelper.logVerbose(TAG, "Publish gate ($reason): revoked=$publishPermissionRevoked")
        applySendState()
    }

    /** Turns the camera on or off on the capture thread; a later call supersedes this one. */
    fun setCaptureEnabled(enabled: Boolean) {
        val generation = synchronized(captureLock) { captureGeneration.incrementAndGet() }
        val label = if (enabled) "enable_capture" else "disable_capture"
        enqueueStartWithCallback(label, true, { _: Boolean -> }) { CaptureStateTask(this, enabled, generation).invoke(); true }
    }

    /** Sets whether video is sent; the sender is refreshed unless a camera toggle follows. */
    fun setVideoSending(enabled: Boolean) {
        val generation = synchronized(captureLock) {
            videoEnabled = enabled
            captureGeneration.get()
        }
        enqueueStartWithCallback("set_video_sending", true, { _: Boolean -> }) { CaptureStateTask(this, generation, enabled).invoke(); true }
    }

    /** Takes the size, frame rate and bitrate bounds of [runtime] for capture and sending. */
    fun applyRuntimeConfig(runtime: InteractiveVideoRuntimeConfig) {
        runtimeSnapshot = runtime
        config.width = runtime.width
        config.height = runtime.height
        config.fps = runtime.fps
        config.enableAdaptiveBitrate = runtime.adaptiveEnabled
        config.minVideoBitrateKbps = runtime.minBitrateKbps
        config.maxVideoBitrateKbps = runtime.maxBitrateKbps
        captureWidth = runtime.width
        captureHeight = runtime.height
        captureFps = runtime.fps
        updateOutputFormat2("runtime_config")
        publishRuntimeConfig("runtime_config")
    }

    fun updateSenderParams(reason: String) = publishRuntimeConfig(reason)

    /**
     * Applies the video sender policy of the current runtime config to the video sender: the
     * bitrate bounds of [resolutionOverride], else the config's, with up to two retries while the
     * holder, sender and runtime revision stay the same (RetryScheduler).
     */
    fun publishRuntimeConfig(reason: String) {
        val sender = videoSender ?: return
        val holder = activeHolder ?: return
        val runtime = runtimeSnapshot
        val range = resolutionOverride
        val minKbps = range?.minKbps ?: config.minVideoBitrateKbps
        val maxKbps = range?.maxKbps ?: config.maxVideoBitrateKbps
        val policy = DesiredVideoSenderPolicy(
            RtcVideoSenderPolicies.create(minKbps, maxKbps, savedFormat?.outputFps ?: captureFps, runtime.degradationPreference, config.enableAdaptiveBitrate),
            runtime.revision,
        )
        val epoch = holderEpoch
        RetryScheduler(DelayedTaskLauncher(this)).retry(
            0, SenderTaskCheck(this, epoch, sender, policy), TaskLambda(holder, sender, policy, 4), VideoSenderPolicyCallback(reason, epoch, policy)
        )
    }

    /** Caps the audio sender's encodings at the config's audio bitrate (bps). */
    fun applyAudioBitrate(reason: String) {
        val sender = audioSender ?: return
        val bitrateBps = config.audioBitrate
        if (bitrateBps <= 0) return
        try {
            val parameters = sender.parameters
            for (encoding in parameters.encodings) {
                encoding.maxBitrateBps = bitrateBps
            }
            val applied = sender.setParameters(parameters)
            WhipHelper.logVerbose(TAG, "Audio bitrate $bitrateBps bps ($reason): applied=$applied")
        } catch (e: Exception) {
            WhipHelper.logWarnWithThrowable(TAG, "applyAudioBitrate ($reason) failed", e)
        }
    }

    /** Creates the factory, source, texture helper and track when missing. */
    fun initCaptureGraph(): Boolean {
        if (released) return false
        try {
            val egl = eglBase ?: (eglContext?.let { EglBase.create(it) } ?: EglBase.create()).also { eglBase = it }
            if (peerFactory == null) {
                peerFactory = PeerConnectionFactory.builder().setOptions(PeerConnectionFactory.Options()).createPeerConnectionFactory()
            }
            val factory = peerFactory ?: return false
            if (videoSource == null) videoSource = factory.createVideoSource(false)
            if (textureHelper == null || helperReleased) {
                textureHelper = SurfaceTextureHelper.create("CaptureThread", egl.eglBaseContext)
                helperReleased = false
            }
            synchronized(trackLock) {
                if (videoTrack == null) {
                    videoTrack = factory.createVideoTrack("ARDAMSv0", videoSource)
                    trackGeneration.incrementAndGet()
                }
            }
            graphStale = false
            return true
        } catch (e: Exception) {
            captureFailureReason = "init_capture_graph: ${e.message}"
            WhipHelper.logWarnWithThrowable(TAG, "initCaptureGraph failed", e)
            return false
        }
    }

    fun prepareCaptureGraph(): Boolean = initCaptureGraph()

    /** Attaches the local preview and extra sinks to the video track. */
    fun applyCaptureSinks() {
        synchronized(trackLock) {
            val track = videoTrack ?: return
            localRenderer?.let { runCatching { track.addSink(it.videoSink) } }
            for (sink in extraPreviewSinks) runCatching { track.addSink(sink) }
        }
    }

    fun updateSinkPipeline() = applyCaptureSinks()

    fun rebuildSinkState() = applyCaptureSinks()

    /** Tells the claimed screen/external source, if any, that the capture graph under it changed. */
    fun refreshScreenSource() {
        screenSource?.notifyStateChanged()
    }

    /** Enables the video track as the send state asks. */
    fun applyVideoSenderState(forceTrack: Boolean) {
        val send = shouldSendVideo()
        val track = videoTrack ?: return
        if (forceTrack || track.enabled() != send) {
            runCatching { track.setEnabled(send) }
        }
    }

    fun notifyPreviewState() {
        failureCallback?.invoke(if (captureActive) CallState.CAPTURING else CallState.STOPPED, CallErrorCode.OK)
    }

    fun reportCaptureBlocked(reason: String) {
        captureFailureReason = reason
        WhipHelper.logWarn(TAG, "Capture blocked: $reason")
        failureCallback?.invoke(CallState.FAILED, CallErrorCode.CAPTURE_FAILURE)
    }

    fun markCaptureFrozen(label: String) {
        captureFrozen = false
        lastRestartMs = SystemClock.elapsedRealtime()
        WhipHelper.logVerbose(TAG, "Capture started ($label), waiting for first frame")
    }

    fun hadCaptureError(): Boolean = captureErrorCount > 0

    fun isFallbackAllowed(): Boolean = !camera2Fallback && !sessionConfig.preferCamera1

    fun requestCamera2Fallback(reason: String) {
        if (camera2Fallback) return
        camera2Fallback = true
        WhipHelper.logInfo(TAG, "Camera fallback requested: $reason")
    }

    fun classifyCameraError(message: String?): CallErrorCode {
        val text = message?.lowercase(java.util.Locale.US) ?: return CallErrorCode.CAPTURE_FAILURE
        return when {
            "permission" in text || "security" in text -> CallErrorCode.NO_PERMISSION
            "in use" in text || "busy" in text || "disconnect" in text || "evicted" in text -> CallErrorCode.DEVICE_BUSY
            else -> CallErrorCode.CAPTURE_FAILURE
        }
    }

    fun onCameraError(message: String?) {
        captureErrorCount++
        WhipHelper.logVerbose(TAG, "Camera error #$captureErrorCount: ${message ?: "unknown"}")
    }

    /** Creates a capturer for the configured facing, Camera1 when preferred or after a fallback. */
    fun createCameraCapturer(handler: CameraVideoCapturer.CameraEventsHandler): CameraVideoCapturer? {
        val enumerator: CameraEnumerator =
            if (camera2Fallback || sessionConfig.preferCamera1) Camera1Enumerator(true) else Camera2Enumerator(appContext)
        val names = try { enumerator.deviceNames } catch (e: Exception) { return null }
        val front = config.facing?.equals("back", ignoreCase = true) != true
        val preferred = names.firstOrNull { if (front) enumerator.isFrontFacing(it) else enumerator.isBackFacing(it) }
        for (name in listOfNotNull(preferred) + names.filter { it != preferred }) {
            val capturer = runCatching { enumerator.createCapturer(name, handler) }.getOrNull()
            if (capturer != null) {
                cameraName = name
                cameraEnumerator = enumerator
                return capturer
            }
        }
        return null
    }

    /** [target], with the time of each captured frame kept in [lastCaptureFrameTime]. */
    fun createObserver(target: CapturerObserver): CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) = target.onCapturerStarted(success)

        override fun onCapturerStopped() = target.onCapturerStopped()

        override fun onFrameCaptured(frame: VideoFrame) {
            lastCaptureFrameTime = SystemClock.elapsedRealtime()
            target.onFrameCaptured(frame)
        }
    }

    /**
     * The sensor orientation (degrees) of camera [name], or null when it cannot be read. Camera2
     * names are camera ids; Camera1 names are looked up among the cameras of the given facing.
     */
    fun sensorOrientation(name: String, frontFacing: Boolean): Int? = runCatching {
        if (cameraEnumerator is Camera1Enumerator) {
            // Camera1 names read "Camera <index>, Facing <front|back>, Orientation <degrees>".
            val index = name.substringAfter("Camera ").substringBefore(",").trim().toInt()
            val info = android.hardware.Camera.CameraInfo()
            android.hardware.Camera.getCameraInfo(index, info)
            val facing = if (frontFacing) android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT else android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK
            if (info.facing == facing) info.orientation else null
        } else {
            val manager = appContext.getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
            manager.getCameraCharacteristics(name).get(android.hardware.camera2.CameraCharacteristics.SENSOR_ORIENTATION)
        }
    }.getOrNull()

    fun chooseCaptureFormat(width: Int, height: Int, fps: Int): CameraCaptureDecision {
        val candidate = CameraFormatCandidate(width, height, fps.coerceAtMost(15), fps.coerceAtLeast(30))
        return WhipHelper.buildCaptureConfig(candidate, fps, "requested")
    }

    /** Replaces a released texture helper; false when it cannot be created. */
    fun recreateCaptureHelper(label: String): Boolean {
        val egl = eglBase ?: return false
        return try {
            textureHelper = SurfaceTextureHelper.create("CaptureThread", egl.eglBaseContext)
            helperReleased = false
            true
        } catch (e: Exception) {
            WhipHelper.logWarnWithThrowable(TAG, "recreate capture helper ($label) failed", e)
            false
        }
    }

    /** Asks the video source to deliver the chosen output size and frame rate. */
    fun updateOutputFormat2(label: String) {
        val source = videoSource ?: return
        val fps = savedFormat?.outputFps ?: captureFps
        source.adaptOutputFormat(captureWidth, captureHeight, fps)
        WhipHelper.logVerbose(TAG, "Output format ($label): ${captureWidth}x$captureHeight@$fps")
    }

    fun applyCaptureResult(decision: CameraCaptureDecision) {
        captureWidth = decision.width
        captureHeight = decision.height
        captureFps = decision.captureFps
        savedFormat = decision
    }

    /** Stops [capturer], waiting a bounded time; false when it did not stop in time. */
    fun stopCapturer(capturer: VideoCapturer, label: String): Boolean {
        return try {
            if (capturer is CameraVideoCapturer) {
                capturer.stopCaptureWithTimeout(CAPTURER_STOP_TIMEOUT_MS)
            } else {
                capturer.stopCapture()
                true
            }
        } catch (e: Exception) {
            WhipHelper.logWarn(TAG, "stopCapture ($label) failed: ${e.message}")
            false
        }
    }

    /** Restarts camera capture after an error. */
    fun restartCapture(reason: String) {
        if (!isActive() || !restartPending.compareAndSet(false, true)) return
        enqueueStartWithCallback("restart_capture:$reason", true, { _: Boolean -> restartPending.set(false) }) {
            val capturer = videoCapturer ?: return@enqueueStartWithCallback false
            if (captureActive && !stopCapturer(capturer, "restart:$reason")) return@enqueueStartWithCallback false
            captureActive = false
            captureRestartCount++
            if (!shouldSendVideo()) return@enqueueStartWithCallback true
            capturer.startCapture(captureWidth, captureHeight, captureFps)
            captureActive = true
            markCaptureFrozen("restart:$reason")
            true
        }
    }

    /** After a failed teardown, retries it once [delayMs] have passed, unless superseded. */
    fun launchCaptureRetry(delayMs: Long, generation: Long, context: String, attempt: Int, allowRecovery: Boolean) {
        scope.launch { retryPublishTask(delayMs, this@WhipClient, generation, context, attempt, allowRecovery) }
    }

    /** Tears the capture graph down on the capture thread; the future completes with the result. */
    fun beginCaptureTeardown(
        context: String,
        restart: Boolean,
        expectedGeneration: Long?,
        allowRecovery: Boolean,
    ): CompletableFuture<CaptureTeardownResult> {
        val future = CompletableFuture<CaptureTeardownResult>()
        synchronized(teardownLock) {
            teardownFuture?.let { return it }
            teardownFuture = future
            teardownIncludesCamera = videoCapturer != null
        }
        val task = CaptureTeardownTask(expectedGeneration, this, future, context, restart, allowRecovery)
        try {
            captureExecutor.execute { task.invoke() }
        } catch (e: java.util.concurrent.RejectedExecutionException) {
            future.complete(CaptureTeardownResult(false, "$context: capture executor is shut down", null))
        }
        return future
    }

    /** Stops and disposes capturer, track, source and helper. */
    fun disposeCaptureGraph(context: String, restart: Boolean): CaptureTeardownResult {
        val capturer = videoCapturer
        if (capturer != null && captureActive && !stopCapturer(capturer, context)) {
            return CaptureTeardownResult(false, "$context: capturer stop timed out", null)
        }
        captureActive = false
        if (!restart) {
            videoCapturer = null
            runCatching { capturer?.dispose() }
        }
        val track: VideoTrack?
        synchronized(trackLock) {
            track = videoTrack
            videoTrack = null
            trackGeneration.incrementAndGet()
        }
        runCatching { track?.dispose() }
        runCatching { videoSource?.dispose() }
        videoSource = null
        runCatching { textureHelper?.dispose() }
        textureHelper = null
        helperReleased = true
        graphStale = true
        return CaptureTeardownResult(true, "$context: disposed", null)
    }

    fun handleDisposeResult(result: CaptureTeardownResult) {
        if (!result.success) {
            captureFailureReason = result.reason
            WhipHelper.logWarn(TAG, "Capture teardown failed: ${result.reason}")
        }
    }

    fun stopScreenCapture(notify: Boolean): Boolean {
        val capturer = screenCapturer
        screenShareActive = false
        screenSource = null
        if (capturer != null) {
            screenCapturer = null
            if (!stopCapturer(capturer, "stop_screen_capture")) return false
            runCatching { capturer.dispose() }
        }
        if (notify) notifyPreviewState()
        applyVideoSenderState(true)
        screenStopCallback?.invoke(false)
        return true
    }

    companion object {
        private const val TAG = "WhipClient"
        const val RECONNECT_WINDOW_MS = 30_000L
        const val HEALTH_INTERVAL_MS = 2_000L
        const val CAPTURE_STEP_TIMEOUT_MS = 10_000L
        const val CAPTURER_STOP_TIMEOUT_MS = 3_000L

        // The client's steps in the static form (client first) some callers use.
        @JvmStatic fun scheduleRetryJob(client: WhipClient, attempt: Long) = client.scheduleRetryJob(attempt)
        @JvmStatic fun recordStartTime(client: WhipClient) = client.recordStartTime()
        @JvmStatic fun startHealthMonitor(client: WhipClient, sessionId: Long, attempt: Long) = client.startHealthMonitor(sessionId, attempt)
        @JvmStatic fun ensureBlackFrameJob(client: WhipClient, sessionId: Long) = client.ensureBlackFrameJob(sessionId)
        @JvmStatic fun launchPreviewJob(client: WhipClient, attempt: Long) = client.launchPreviewJob(attempt)
        @JvmStatic fun runOnCaptureThread(client: WhipClient, label: String, waive: Boolean, task: () -> Any?, @Suppress("UNUSED_PARAMETER") defaults: Int) =
            client.runOnCaptureThread(label, waive, task)
        @JvmStatic fun releaseHolder(client: WhipClient, holder: PeerConnectionHolder) = client.releaseHolder(holder)
        @JvmStatic suspend fun rebuildSession(client: WhipClient, attempt: Long) = client.rebuildSession(attempt)
        @JvmStatic fun pushBlackFrame(client: WhipClient) = client.pushBlackFrame()
        @JvmStatic fun cancelBlackFrame(client: WhipClient, sessionId: Long) = client.cancelBlackFrame(sessionId)
        @JvmStatic fun onCameraError(client: WhipClient, message: String?) = client.onCameraError(message)

        @JvmStatic
        fun ensureCrlf(sdp: String): String = if (sdp.endsWith("\r\n")) sdp else sdp + "\r\n"

        /** The a=rtpmap line of payload [pt] between [from] (inclusive) and [to] (exclusive). */
        @JvmStatic
        fun findRtpmapLine(from: Int, to: Int, pt: String, lines: List<String>): String? =
            (from until to.coerceAtMost(lines.size)).map { lines[it] }.firstOrNull { it.startsWith("a=rtpmap:$pt ") }

        @JvmStatic
        fun findFmtpLine(from: Int, to: Int, pt: String, lines: List<String>): String? =
            (from until to.coerceAtMost(lines.size)).map { lines[it] }.firstOrNull { it.startsWith("a=fmtp:$pt ") }

        /**
         * Whether H264 payload [pt] uses a High profile (profile-level-id starting with 64); such
         * payloads sort after the baseline ones.
         */
        @JvmStatic
        fun isHighProfileH264(from: Int, to: Int, pt: String, lines: List<String>): Boolean {
            val fmtp = findFmtpLine(from, to, pt, lines) ?: return false
            val profile = fmtp.substringAfter("profile-level-id=", "").substringBefore(';').trim()
            return profile.startsWith("64", ignoreCase = true)
        }

        /** The codec of the first video payload in [sdp], e.g. "H264". */
        @JvmStatic
        fun extractVideoCodec(sdp: String?): String {
            if (sdp == null) return "unknown"
            val lines = sdp.replace("\r\n", "\n").split("\n")
            val mLine = lines.indexOfFirst { it.startsWith("m=video") }
            if (mLine < 0) return "none"
            val pt = lines[mLine].trim().split(Regex("\\s+")).getOrNull(3) ?: return "none"
            val end = (mLine + 1 until lines.size).firstOrNull { lines[it].startsWith("m=") } ?: lines.size
            val rtpmap = findRtpmapLine(mLine + 1, end, pt, lines) ?: return "unknown"
            return rtpmap.substringAfter(' ').substringBefore('/')
        }

        @JvmStatic
        fun isCameraTimeoutError(message: String?): Boolean {
            val text = message?.lowercase(java.util.Locale.US) ?: return false
            return "timeout" in text || "timed out" in text
        }

        @JvmStatic
        fun logCaptureDecision(label: String, width: Int, height: Int, fps: Int, decision: CameraCaptureDecision) {
            WhipHelper.logVerbose(
                TAG,
                "Capture format ($label): requested ${width}x$height@$fps -> " +
                    "${decision.width}x${decision.height}@${decision.captureFps} " +
                    "(output ${decision.outputFps}, ${decision.reason})",
            )
        }

        /** Whether [owner] declares a public method [name] with exactly [parameterTypes]. */
        @JvmStatic
        fun probeMethod(owner: Class<*>, name: String, parameterTypes: Array<Class<*>>): Boolean =
            try {
                owner.getMethod(name, *parameterTypes)
                true
            } catch (e: NoSuchMethodException) {
                false
            }

        /** Adds the publish attempt to stats extras, when there is one. */
        @JvmStatic
        fun withPushAttempt(attempt: Long, extras: Map<String, Any?>?): Map<String, Any?>? {
            if (attempt <= 0L) return extras
            val merged = LinkedHashMap<String, Any?>(extras ?: emptyMap())
            merged["push_attempt"] = attempt
            return merged
        }

        private fun fillPlane(plane: java.nio.ByteBuffer, value: Int) {
            val b = value.toByte()
            while (plane.hasRemaining()) plane.put(b)
        }
    }
}
