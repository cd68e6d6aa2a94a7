package app.rtc4

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import app.media3.PeerEventHandler
import app.engine.LocalVideoReason
import app.engine.LocalVideoState
import app.rtc3.WhipHelper
import base.NullSafeEquals
import app.audio2.AudioBinding
import app.audio2.AudioBindingFactory
import app.audio2.AudioIntentState
import app.audio2.ExternalAudioDelivery
import app.audio2.MediaSessionCore
import app.audio.AudioOwnerUnavailableException
import app.webrtc.capture.ExternalVideoCapturer
import app.rtc3.AudioRouteManager
import app.rtc3.WhipClient
import app.engine.PublishFailure
import app.engine.RenderObserverBinding
import app.utils.MediaUtils
import app.internal.MultiHolder
import app.engine.RenderFrame
import app.rtc3.FrameHandle
import app.rtc3.TextureFrameConverter
import app.rtc3.I420Frame
import observer.TextureFrame
import observer.VideoFrameObserver
import app.rtc3.VideoBitrateRange
import app.rtc3.WebRtcInitializer
import app.rtc3.initLogging
import app.p2p.P2pCallExecutor
import app.p2p.P2pExecutorState
import render.SqlCallHandler
import app.render.RenderTarget
import render.RtcTarget
import webrtc.sender.AppliedResult
import webrtc.sender.RtcVideoSenderApplier
import webrtc.sender.RtcVideoSenderPolicies
import app.state.CallPhase
import app.state.ErrorPhase
import app.state.IdlePhase
import app.state.JoiningPhase
import rtc.stats.RtcStatsSnapshot
import app.rtcpublish.PublisherRegistry
import app.rtc3.StatsSnapshotSource
import capture.SnapshotSource
import com.uu.uusdk.video.RtcScreenVideoRequest
import com.uu.uusdk.video.VideoSinkListener
import rtc.AudioDeviceSupport
import token.TokenException
import app.token.InteractiveToken
import token.TokenType
import app.track.AudioTrackSlot
import com.pedro.encoder.input.video.CameraHelper
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.RtpSender
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.SellyAudioDeviceModule

/**
 * Core of an interactive RTC call: signaling, P2P peers or a group session,
 * local capture and render plumbing.
 */
class RtcCallCore(
    context: Context,
    @JvmField val config: RtcCallCoreConfig,
    @JvmField val listener: PeerEventHandler,
    val sharedEglContext: EglBase.Context?,
    val audioOwner: MediaSessionCore,
) {
    /**
     * Last state sent to onConnectionStateChanged; setConnectionState compares against it so
     * repeated states are posted only once.
     */
    @set:JvmName("assignConnectionState")
    var connectionState: NullSafeEquals? = null
    /**
     * localVideoState and localVideoReason are compared as a pair by setLocalVideoState, so a new
     * reason with the same state still notifies the listener.
     */
    var localVideoState: LocalVideoState? = null
    var localVideoReason: LocalVideoReason? = null
    var capturerObserver: CapturerObserver? = null
    /**
     * Handle from ForegroundKeeper.start; it is read and replaced under foregroundLock so that
     * ensureForegroundService and leaveChannel never start or stop the service twice.
     */
    @Volatile var foregroundHandle: Long? = null
    var renderObserverBinding: RenderObserverBinding? = null
    /**
     * Set once the first token refresh coroutine is launched; scheduleTokenRefresh returns early
     * while it is true.
     */
    var tokenRefreshStarted = false
    @JvmField var reconnectTask: IceRestartTask2? = null
    /**
     * Camera capturer kept aside while screen sharing, so restoring the camera can reuse it
     * instead of opening a new device.
     */
    var savedCameraCapturer: VideoCapturer? = null
    @JvmField var screenCapturer: ScreenCapturerAndroid? = null
    /**
     * Reset to zero together with reconnectTask and reconnectReason whenever cancelReconnect runs.
     */
    @JvmField
    var reconnectAttempt = 0
    /**
     * Preset chosen while the source is the screen; resetCaptureProfile copies it into
     * cameraPreset when screen sharing ends.
     */
    var screenPreset: DegradationPreference? = null
    @JvmField
    var reconnectReason: String? = null
    /**
     * User intent for camera video; isVideoPublishing also accepts a pending value or a pending
     * screen capture in its place.
     */
    @JvmField @Volatile var videoEnabled = false
    /**
     * Non-null while a video on or off request is deferred; applyPendingVideo consumes it and
     * setVideoEnabled overwrites it rather than applying directly.
     */
    @Volatile var pendingVideoEnabled: Boolean? = null
    /** Output device type (AudioDeviceInfo.TYPE_*) last reported by the route manager. */
    @Volatile var audioRouteState: Int? = null
    @Volatile var leaveHandled = false
    @Volatile var previewStarted = false
    @Volatile var firstLocalFrameReported = false
    @Volatile var firstRemoteFrameReported = false
    @Volatile var conferenceBitrate: ConferenceBitrate? = null
    @Volatile var cpuObserverWarningLogged = false
    var publishStreamId: String? = null
    /**
     * When true, no camera capturer is created or started for the local source, and permission
     * failures are not reported for it.
     */
    @Volatile var customCaptureActive = false
    @Volatile var externalVideoSource = false
    /**
     * Host of the session's video source, set once on a fresh core: it gets the bridge to a new
     * video source while the source is external (onFrame) and is told when an external capture
     * session ends (onDetach).
     */
    @Volatile var screenShareHost: VideoSinkListener? = null
    /** [screenShareHost] as the media teardown (ReceiverDispatcher case 12) names it. */
    val remoteSession: VideoSinkListener? get() = screenShareHost
    /** Held while the audio device module's hardware processing is changed. */
    @JvmField val audioLock = Any()
    /** Whether the audio module uses the device's echo canceller and noise suppressor. */
    @Volatile var preferHardware = true
    @Volatile var externalCaptureSession: ExternalCaptureSession? = null
    @Volatile var externalVideoPublishing = false
    /** Set by session.RtcSession for each attempt; runs when the local media state changed. */
    @Volatile var onMediaStateChanged: (() -> Unit)? = null
    @Volatile var leaving = false
    var externalSourceBridge: MultiHolder? = null
    var signaling: SignalingClient? = null
    /**
     * True between a successful startCapture and a completed stopCapture; in P2P mode it stays
     * true when the stop timed out, which makes releaseP2pGraph refuse to tear the graph down.
     */
    @JvmField @Volatile var captureRunning = false
    var externalSourceToken: Any? = null
    /** [externalSourceBridge] and [externalSourceToken] as the media teardown (ReceiverDispatcher case 12) names them. */
    var videoSinkPair: MultiHolder?
        get() = externalSourceBridge
        set(value) { externalSourceBridge = value }
    var boundVideoSource: Any?
        get() = externalSourceToken
        set(value) { externalSourceToken = value }
    var lastSignalingUrl: String? = null
    var eglBase: EglBase? = null
    @Volatile var publishFailure: PublishFailure? = null
    var peerConnectionFactory: PeerConnectionFactory? = null
    @JvmField
    @Volatile var videoSource: VideoSource? = null
    var pendingCapturer: VideoCapturer? = null
    @JvmField var videoTrack: VideoTrack? = null
    var audioSource: AudioSource? = null
    /**
     * Once non-null, P2P startCapture and applyCaptureState do nothing; only the first reason is
     * logged and warned about, later ones just overwrite it.
     */
    @JvmField @Volatile var captureBlockedReason: String? = null
    var audioDeviceModule: SellyAudioDeviceModule? = null
    /**
     * Capture restore flag; nothing in this class reads it.
     */
    var captureRestorePending = false
    @JvmField @Volatile internal var mediaFactory: AudioBinding? = null
    /**
     * Future for an ongoing release of resources; nothing in this class assigns it.
     */
    var releaseFuture: CompletableFuture<*>? = null
    @JvmField @Volatile var capturer: VideoCapturer? = null
    /**
     * Marker future completed from the surface helper's GL thread; isGlThreadDrained creates it
     * lazily and replaceSurfaceHelper clears it with the helper.
     */
    var glThreadFuture: CompletableFuture<Unit>? = null
    var surfaceHelper: SurfaceTextureHelper? = null
    var helperReleased = false
    var cameraEnumerator: CameraEnumerator? = null
    /**
     * Peer whose stats feed onLocalStats in P2P mode; the first peer to report claims it and
     * leaveChannel clears it.
     */
    var primaryStatsPeerId: String? = null
    @JvmField var groupSession: RoomPublishController? = null
    @JvmField var localRenderTarget: RtcTarget? = null
    var frameObserverBinding: FrameObserverBinding? = null
    /** Observers of the captured (local) video, split into texture and CPU observers. */
    @Volatile var captureObservers = CapturePipeline(emptyList(), emptyList())
    /** Made on the first texture-backed captured frame and reused for later ones. */
    internal var captureConverter: TextureFrameConverter? = null
    /** Each warning about the capture frame path is logged once per core, not once per frame. */
    @Volatile var warnedNonTextureBuffer = false
    @Volatile var warnedMissingTextureImpl = false
    @Volatile var warnedCpuStage = false

    /**
     * The environment is initialised before the property initialisers below run, so appContext and
     * the executors are created after it.
     */
    init {
        initLogging(context)
    }

    val appContext: Context = context.applicationContext
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Single worker thread for group-mode peer refreshes, capturer switches and external video
     * refreshes; destroy shuts it down, after which execute calls are rejected.
     */
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "RtcCallCore")
    }
    /**
     * Attaching a track through the slot enables or disables it; createMediaGraph requires the
     * slot to be empty, so a second graph cannot be built before leaveChannel detaches the old
     * track.
     */
    val audioTrackSlot = AudioTrackSlot { track: AudioTrack, enabled: Boolean -> track.setEnabled(enabled) }
    /**
     * Facing used for later camera creation; starts from config.cameraFacing, while createMediaGraph
     * always uses config.cameraFacing itself.
     */
    var cameraFacing: CameraHelper.Facing = config.cameraFacing
    val renderTargets = ConcurrentHashMap<String, RenderTarget>()
    @JvmField val peers = ConcurrentHashMap<String, PeerConnectionSession>()
    /**
     * Users already reported through onUserJoined; the set makes notifyUserJoined fire once per
     * user until leaveChannel clears it.
     */
    val announcedUsers: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    val requestedUsers: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Last remote video size per peer, packed as width in the upper 32 bits and height in the
     * lower 32 bits.
     */
    val videoSizes = ConcurrentHashMap<String, Long>()
    val publishedUsers: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Count of peer holders still using the factory; awaitPeerHolders waits for it to reach zero
     * before factories are disposed.
     */
    @JvmField val pendingHolders = AtomicInteger(0)
    /**
     * Bumped each time capture is handed over or torn down, so capture work queued before can tell
     * it is stale.
     */
    @JvmField val captureAttempts = AtomicInteger(0)
    /** True while a camera switch is in flight; cleared when capture is handed over or torn down. */
    @JvmField val captureSwitching = AtomicBoolean(false)
    /**
     * Guards joinChannel and leave with compare-and-set so each runs once per join; P2P peer
     * creation and capture also require it to be true.
     */
    @JvmField
    val joined = AtomicBoolean(false)
    val joinCompleted = CompletableDeferred<Unit>()
    val signalingStarted = AtomicBoolean(false)
    /**
     * Current call phase; setPhase ignores an error phase replacing another error phase.
     */
    @set:JvmName("assignPhase")
    @Volatile var phase: CallPhase = IdlePhase
    val foregroundLock = Any()
    var sessionToken: String? = config.authToken
    var tokenExpiresAt: Long? = config.tokenExpiresAtSec
    val tokenSecret: String? = config.tokenSecret
    val tokenTtlSeconds: Long = config.tokenTtlSeconds
    var remoteUsers: Any = emptyList<Any>()
    /**
     * Thirty seconds expressed in milliseconds, that is 30000.
     */
    var joinTimeoutMs = TimeUnit.SECONDS.toMillis(30L)
    val maxReconnectAttempts = 3
    /**
     * Incremented by cancelReconnect so reconnect work scheduled earlier can see it has been
     * cancelled.
     */
    @JvmField
    val reconnectGeneration = AtomicLong()
    /**
     * Bumped when a video intent is set outside a pending state and on leave; stopScreenShare
     * compares it to decide whether applying the pending video is still current.
     */
    val videoIntentGeneration = AtomicLong(0L)
    val remoteVideoActive = ConcurrentHashMap<String, Boolean>()
    /**
     * Per-user source and enabled flags, guarded by synchronizing on the map itself;
     * updateRemoteSource uses it to detect screen share start and stop.
     */
    val remoteSourceStates = LinkedHashMap<String, MediaState>()
    /**
     * Last remote video signal per user, guarded by synchronizing on the map itself; filled by
     * cacheUserState and cleared per user on leave.
     */
    val remoteStreamCache = LinkedHashMap<Any, Any>()
    /**
     * Revision of the last applied ADMIN_CONTROL command; older or equal revisions are only
     * acknowledged.
     */
    @Volatile var lastAdminRevision: String? = null
    @set:JvmName("assignRemoteVideoEnabled")
    var remoteVideoEnabled = true
    /**
     * Peers whose video the app has blocked; isRemoteVideoAllowed combines it with the global
     * remoteVideoEnabled switch.
     */
    val videoBlockedPeers = LinkedHashSet<String>()
    val remoteAudioEnabled = true
    val audioBlockedPeers = LinkedHashSet<String>()
    var cameraWidth: Int = config.videoWidth
    var cameraHeight: Int = config.videoHeight
    var cameraFps: Int = config.videoFps
    /**
     * captureWidth, captureHeight and captureFps are what startCapture asks for; they follow the
     * camera values unless a screen profile has replaced them, and resetCaptureProfile copies the
     * camera values back.
     */
    @JvmField
    var captureWidth: Int = cameraWidth
    @JvmField
    var captureHeight: Int = cameraHeight
    @JvmField
    var captureFps: Int = cameraFps
    var videoCodec = VideoCodec.H264
    var minBitrateKbps = 500
    var maxBitrateKbps = 1200
    var mirrorMode = MirrorMode.AUTO
    var foregroundAudioMode = true
    val audioCapable = true
    var audioPublishEnabled = true
    @Volatile var audioSignalEnabled = true
    var microphoneEnabled = true
    /**
     * Server-side permission to send audio and video; fields are changed under the object's own
     * lock in applyMediaAllowance and both start allowed.
     */
    val mediaAllowance = MediaAllowance().apply {
        audioAllowed = true
        videoAllowed = true
    }
    var frameObservers: List<Any?> = emptyList()
    var frameObserverLists = FrameObserverLists(emptyList(), emptyList())
    @set:JvmName("assignRenderObservers")
    var renderObservers: List<Any?> = emptyList()
    var renderObserverPlan = RenderObserverPlan(emptyList(), emptyList())
    val peerStatsCache = ConcurrentHashMap<Any, Any>()
    val hardwareEncoding = true
    var cameraPreset = DegradationPreference.Balanced
    @JvmField @Volatile var videoSourceType = VideoSource2.CAMERA
    val videoOffReason = AtomicReference<VideoOffReason?>(null)
    /**
     * Incremented for every published InteractiveVideoRuntimeConfig so consumers can order snapshots; the
     * initial snapshot uses generation 0.
     */
    val encodingGeneration = AtomicLong(0L)
    @Volatile var encodingSnapshot = InteractiveVideoRuntimeConfig(
        captureWidth, captureHeight, captureFps, minBitrateKbps, maxBitrateKbps, true, cameraPreset,
        videoSourceType, 0L,
    )
    val groupJoined = AtomicBoolean(false)
    /**
     * Incremented on every group leave so group work begun under an older join can tell it is
     * stale.
     */
    val leaveGeneration = AtomicInteger(0)
    @set:JvmName("assignVideoSendEnabled")
    @Volatile var videoSendEnabled = true
    /**
     * Non-null while a screen capture request is in flight; several checks treat it as video
     * wanted and suppress camera state reports while it is set.
     */
    val screenCaptureIntent = AtomicReference<Any?>(null)
    /** The video input holding [screenCaptureIntent], as the media teardown names it. */
    var activeVideoInput: app.webrtc.capture.FrameProducer?
        get() = screenCaptureIntent.get() as? app.webrtc.capture.FrameProducer
        set(value) = screenCaptureIntent.set(value)
    val p2pLock = Any()
    /**
     * Bumped by releaseP2p and by a P2P stopScreenShare; restoreCameraAfterScreen clears the
     * pending video intent only when its generation is still current or the call is no longer
     * joined.
     */
    val p2pGeneration = AtomicLong()
    private val p2pCallExecutor by lazy { P2pCallExecutor() }
    val callbacks = CoreCallbacks(this)

    /** Callbacks of sent signaling messages by seq; the MESSAGE_ACK of a seq runs its callback once. */
    val peerPublishPrefs = ConcurrentHashMap<Long, (Unit) -> Unit>()

    /** Told of each signaling MESSAGE from a peer, on the main thread. */
    val peerChanges = java.util.concurrent.CopyOnWriteArraySet<PeerMessageListener>()

    companion object {
        fun notifyFrameObservers(observers: List<*>) {
            val frames = LinkedHashMap<Any, RenderFrame>()
            try {
                val iterator = observers.iterator()
                if (iterator.hasNext()) {
                    // Registered entries cannot be used as frame consumers.
                    if (iterator.next() == null) throw NullPointerException()
                    throw ClassCastException()
                }
            } finally {
                for (frame in frames.values) {
                    try {
                        frame.release()
                    } catch (e: Exception) {
                    }
                }
            }
        }

        fun isMethodOverridden(base: Class<*>, name: String, params: Array<Class<*>>): Boolean =
            runCatching<Boolean> { throw NullPointerException() }.getOrDefault(true)

        // Splits "start-end" at the first dash: "10-20" gives (10, 20), while "-5", "10-" and
        // "a-b" give null because the dash must be inside the text and both sides must parse as
        // Long.
        fun parseRange(value: String): Pair<Long, Long>? {
            val dash = value.indexOf('-')
            if (dash > 0 && dash < value.length - 1) {
                val start = value.substring(0, dash).toLongOrNull()
                if (start != null) {
                    val end = value.substring(dash + 1).toLongOrNull()
                    if (end != null) {
                        return Pair(start, end)
                    }
                }
            }
            return null
        }

        // Runs the block inline when there is no handler or the caller is already on the handler's
        // looper, otherwise posts it; inline calls finish before returning, posted ones run later.
        fun runOn(handler: Handler?, block: () -> Unit) {
            if (handler == null) {
                block()
                return
            }
            if (Looper.myLooper() == handler.looper) {
                block()
                return
            }
            handler.post { block() }
        }
    }

    /**
     * The listener is always called on the main looper; beforeNotify and afterNotify run in the
     * same posted task, so afterNotify sees the listener call finished.
     */
    fun reportError(
        message: String,
        error: InteractiveFailureContext,
        beforeNotify: (() -> Unit)? = null,
        afterNotify: (() -> Unit)? = null,
    ) {
        mainHandler.post {
            beforeNotify?.invoke()
            listener.onError(message, error)
            afterNotify?.invoke()
        }
    }

    /**
     * Fatal failures go through reportError with the code lowercased as message prefix, e.g.
     * TOKEN_INVALID becomes "token_invalid: ..."; non-fatal ones become an error callback plus
     * a warning. The error is built with !fatal and fatal in two separate positions.
     */
    private fun reportTokenFailure(
        stage: String,
        fatal: Boolean,
        code: String,
        detail: String,
        message: String,
        expiresInSeconds: Int?,
    ) {
        val error = InteractiveFailureContext(
            errorCode = code, phase = stage, recoverable = !fatal, failureScope = "TOKEN", endsSession = fatal,
            classificationSource = "TOKEN_DESCRIPTOR", transportDetailCode = detail,
            tokenExpiryDeltaSec = expiresInSeconds,
        )
        if (fatal) {
            val prefix = code.lowercase(Locale.ROOT)
            reportError("$prefix: $message", error)
        } else {
            emitError(error)
            postWarning(message)
        }
    }

    /**
     * Does nothing and returns false unless joined; the first call while joined starts the
     * foreground service with failure and stop callbacks, later calls only push the current audio
     * mode to the running handle.
     */
    fun ensureForegroundService(): Boolean {
        synchronized(foregroundLock) {
            if (joined.get()) {
                val handle = foregroundHandle
                if (handle == null) {
                    // Route changes (the new output device type) are committed on the main thread
                    // by CallCallback kind 1; the actual output is read from the audio module.
                    @Suppress("UNCHECKED_CAST")
                    foregroundHandle = AudioRouteManager.activate(
                        appContext, "RtcCallCore", "Interactive RTC", foregroundAudioMode, 20,
                        CallCallback(this, 1) as (Int) -> Unit,
                        audioOwner.usage,
                        { audioDeviceModule?.let { AudioRouteManager.readRoutedOutput(it) } },
                    )
                } else {
                    AudioRouteManager.updateDefault(foregroundAudioMode, handle)
                }
                return true
            }
        }
        return false
    }

    /**
     * A null argument leaves that permission as it is; only a real change in either flag
     * re-applies audio send, capture or group publish, bitrate and media state, but the
     * acknowledgement is sent whenever acknowledge is true, even if nothing changed.
     */
    fun applyMediaAllowance(
        audioAllowed: Boolean?,
        videoAllowed: Boolean?,
        notice: String?,
        requestId: String?,
        acknowledge: Boolean,
    ) {
        val allowance = mediaAllowance
        val changed: Boolean
        synchronized(allowance) {
            val oldAudio = allowance.audioAllowed
            val oldVideo = allowance.videoAllowed
            if (audioAllowed != null) {
                allowance.audioAllowed = audioAllowed
            }
            if (videoAllowed != null) {
                allowance.videoAllowed = videoAllowed
            }
            // For example, audio true and video true with arguments (null, false) gives changed =
            // true, while (true, null) on the same state gives false.
            changed = !(oldAudio == allowance.audioAllowed && oldVideo == allowance.videoAllowed)
        }
        if (changed) {
            syncAudioSend()
            if (isGroup()) {
                groupSession?.startPublish(false)
            } else {
                applyCaptureState()
            }
            updateConferenceBitrate()
            val state = videoPublishState()
            sendMediaState(audio = audioIntent(), video = state.enabled, offReason = state.reason)
            mainHandler.post { listener.onMediaAllowanceChanged(notice) }
        }
        if (acknowledge) {
            signaling?.sendAdminAck(requestId, "applied", mediaAllowance.audioAllowed, mediaAllowance.videoAllowed)
        }
    }

    /**
     * Builds a policy from the current bitrate range, capture fps and camera preset and applies it
     * to one sender; failures and refusals are only logged, so a missing policy never stops the
     * caller. A null sender is ignored.
     */
    fun applySenderPolicy(sender: RtpSender?, stage: String) {
        if (sender != null) {
            val result = RtcVideoSenderApplier.apply(
                sender,
                RtcVideoSenderPolicies.create(minBitrateKbps, maxBitrateKbps, captureFps, cameraPreset, true),
            )
            if (result != AppliedResult) {
                if (result is webrtc.sender.Failed) {
                    WhipHelper.logWarn("RtcCallCore", "Video Sender policy failed ($stage): " + result.cause.message)
                    return
                }
                WhipHelper.logWarn("RtcCallCore", "Video Sender policy not applied ($stage): $result")
            }
        }
    }

    /**
     * Counts the local user as one: a group session with three player slots gives 4, and a P2P
     * call with one peer gives 2.
     */
    fun participantCount(): Int {
        if (isGroup()) {
            val session = groupSession
            val size = if (session != null) session.peers.size else 0
            return size + 1
        }
        return peers.size + 1
    }

    /**
     * While a screen capture request is pending, camera state changes are dropped so they cannot
     * overwrite the screen share state.
     */
    fun onCaptureStateChanged(state: LocalVideoState, reason: LocalVideoReason) {
        if (isScreenCapturePending()) {
            return
        }
        setLocalVideoState(state, reason)
        mainHandler.post { listener.onCaptureStateChanged(state, reason) }
    }

    /**
     * Adds the uplink cap to the stats in bits per second; group mode prefers the conference
     * bitrate limit, so a limit of 800 kbps becomes 800000. A cap below 1 kbps is raised to 1 so
     * the value is never zero or negative.
     */
    fun onStatsReport(peerId: String, report: RtcStatsSnapshot) {
        val uplinkKbps: Int = if (isGroup()) {
            conferenceBitrate?.maxKbps ?: encodingSnapshot.maxBitrateKbps
        } else {
            encodingSnapshot.maxBitrateKbps
        }
        val extras = LinkedHashMap<String, Any?>(report.extras)
        var primary = true
        extras["rtcUplinkMaxBitrateBps"] = (if (uplinkKbps < 1) 1 else uplinkKbps) * 1000L
        val enriched = report.copy(extras = extras)
        val group = isGroup()
        // In group mode only the report for the local user id counts as local stats. In P2P mode
        // the first peer to report becomes primary and later reports from other peers are peer
        // stats only.
        if (!group || peerId != config.userId) {
            if (group) {
                primary = false
            } else {
                synchronized(this) {
                    val current = primaryStatsPeerId
                    if (current == null) {
                        primaryStatsPeerId = peerId
                    } else {
                        primary = current == peerId
                    }
                }
            }
        }
        if (primary) {
            mainHandler.post { listener.onLocalStats(enriched) }
        }
        mainHandler.post { listener.onPeerStats(peerId, enriched) }
    }

    /**
     * Builds the whole local media graph in order: EGL context, codec factories, the audio owner
     * lease, the peer connection factory, the capture surface helper, capturer, video source and
     * track, then audio source and track. It throws AudioOwnerUnavailableException when no audio
     * lease is available, before any factory is created.
     */
    fun createMediaGraph() {
        val eglContext = eglBase().eglBaseContext
        val encoderFactory = DefaultVideoEncoderFactory(eglContext, false, false)
        val decoderFactory = DefaultVideoDecoderFactory(eglContext)
        val lease = audioOwner.open() ?: throw AudioOwnerUnavailableException()
        val factoryHandle = AudioBindingFactory.create(appContext, lease, ExternalAudioDelivery.instance)
        mediaFactory = factoryHandle
        audioDeviceModule = factoryHandle.audioDeviceModule
        synchronized(audioLock) { AudioDeviceSupport.setHardwareProcessing(preferHardware, audioDeviceModule) }
        val builder = PeerConnectionFactory.builder()
            .setOptions(PeerConnectionFactory.Options())
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
        peerConnectionFactory = factoryHandle.createPeerConnectionFactory(builder)
        surfaceHelper = SurfaceTextureHelper.create("InteractiveCapture", eglContext)
        val cameraGranted = hasCameraPermission()
        // A missing camera permission is reported at once only when the camera would be the video
        // source.
        if (!cameraGranted && !customCaptureActive && !externalVideoSource) {
            setLocalVideoState(LocalVideoState.FAILED, LocalVideoReason.NO_PERMISSION)
        }
        // P2P without camera permission gets no capturer here; startCapture can create one later
        // once permission has been granted.
        val newCapturer: VideoCapturer? =
            if (!externalVideoSource && !customCaptureActive && (!isP2p() || cameraGranted)) {
                createCameraCapturer(cameraEnumerator(), config.cameraFacing, CameraEventsListener(this))
            } else {
                null
            }
        // A granted permission but no usable camera while video is wanted means the device has no
        // front or back camera the enumerator can open.
        if (newCapturer == null && cameraGranted && videoEnabled && !customCaptureActive &&
            !externalVideoSource
        ) {
            setLocalVideoState(LocalVideoState.FAILED, LocalVideoReason.CAPTURE_FAILURE)
        }
        capturer = newCapturer
        videoSource = peerConnectionFactory!!.createVideoSource(false)
        val source = videoSource!!
        // Frames from the capturer go to the video source and are also handed to the local render
        // observers tagged with the local user id.
        val observer = MultiHolder(source.capturerObserver, FrameTap { frame: VideoFrame ->
            dispatchRenderObservers(frame, config.userId)
        })
        newCapturer?.initialize(surfaceHelper, appContext, observer)
        bindFrameObservers()
        val track = peerConnectionFactory!!.createVideoTrack("video-" + config.userId, videoSource)
        videoTrack = track
        track?.setEnabled(true)
        val constraints = MediaConstraints()
        constraints.optional.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
        constraints.optional.add(MediaConstraints.KeyValuePair("googNoiseSuppression", true.toString()))
        constraints.optional.add(MediaConstraints.KeyValuePair("googAutoGainControl", true.toString()))
        audioSource = peerConnectionFactory!!.createAudioSource(constraints)
        val slot = audioTrackSlot
        val audioTrack = peerConnectionFactory!!.createAudioTrack("audio-" + config.userId, audioSource)
        // The slot must be empty, so building the graph twice without leaveChannel in between
        // fails the check instead of leaking the first track.
        synchronized(slot) {
            check(slot.track == null)
            slot.onAttach(audioTrack, true)
            slot.track = audioTrack
        }
        syncAudioSend()
        // An external video source gets a new bridge to the freshly created video source only when
        // its current bridge targets a different source, and attachment happens on the main
        // looper.
        val external = externalVideoSource
        if (external) {
            val currentSource = videoSource
            if (currentSource != null) {
                val bridge = externalSourceBridge
                if ((bridge?.primary as VideoSource?) != currentSource && videoTrack != null && surfaceHelper != null) {
                    val newBridge = MultiHolder(currentSource, this)
                    externalSourceBridge = newBridge
                    externalSourceToken = null
                    mainHandler.post { screenShareHost?.onFrame(newBridge) }
                }
            }
        }
    }

    /**
     * Maps the leave reason case-insensitively to a numeric code: "client", "client_leave" and
     * "switch_channel" give 1, "Kicked" gives 3, and null or any unknown text gives 0.
     */
    fun leaveReasonCode(reason: String?): Int {
        return when (reason?.lowercase(Locale.ROOT)) {
            "client", "client_leave", "switch_channel" -> 1
            "timeout", "disconnect" -> 2
            "kicked" -> 3
            "channel_dismissed" -> 4
            "token_expired" -> 5
            "duplicate_login" -> 6
            "error" -> 7
            else -> 0
        }
    }

    /**
     * Only P2P mode reports publication this way; the local user is skipped and each remote user
     * is reported once until leaveChannel clears the set.
     */
    fun notifyUserPublished(userId: String) {
        if (!isGroup() && userId != config.userId && publishedUsers.add(userId)) {
            mainHandler.post { listener.onUserPublished(userId) }
        }
    }

    fun postRemoteStreamEvent(userId: String, event: RemoteStreamEvent, code: Int, message: String) {
        mainHandler.post { listener.onRemoteStreamEvent(userId, event, code, message) }
    }

    /**
     * Returns null when no user id can be found or it is blank. Audio and video default to enabled
     * when the keys are missing, the source defaults to camera for anything other than "camera" or
     * "screen", and the off reason is read from JSON only when video is off.
     */
    fun parseRemoteUser(defaultUserId: String?, json: JSONObject): ParticipantUpdate? {
        val userId: String? = json.optString("userId", defaultUserId)
        var sourceType: VideoSourceType? = null
        if (userId != null && !userId.isBlank()) {
            val role = MediaUtils.optStringField("role", json)
            val playUrl = MediaUtils.optStringField("playUrl", json)
            val publishUrl = MediaUtils.optStringField("publishUrl", json)
            val hostHeader = MediaUtils.optStringField("hostHeader", json)
            val host = if (hostHeader != null && !hostHeader.isBlank()) hostHeader else null
            val audioOn = if (json.has("audioEnabled")) json.optBoolean("audioEnabled") else true
            var videoOn = true
            if (json.has("videoEnabled")) {
                videoOn = json.optBoolean("videoEnabled")
            }
            val profile = ParticipantInfo(userId, role, playUrl, publishUrl, host)
            val sourceName = MediaUtils.optStringField("videoSource", json)
            if (sourceName.equals("camera", ignoreCase = true)) {
                sourceType = VideoSourceType.CAMERA
            } else if (sourceName.equals("screen", ignoreCase = true)) {
                sourceType = VideoSourceType.SCREEN
            }
            val resolvedSource = sourceType ?: VideoSourceType.CAMERA
            val offReason = if (videoOn) VideoOffReason.USER else SqlCallHandler.parseVideoOffReason(json.opt("videoOffReason"))
            val mediaState = ParticipantMediaState(audioOn, videoOn, resolvedSource, offReason)
            return ParticipantUpdate(profile, mediaState)
        }
        return null
    }

    /**
     * Moves every payload of the wanted codec, plus any payload whose fmtp apt points at one of
     * them, to the front of the m=video line and keeps the rest in their old order. For example
     * "m=video 9 UDP/TLS/RTP/SAVPF 96 97 102 103" with 102 as H264 and 103 having apt=102 becomes
     * "... 102 103 96 97".
     */
    fun preferCodec(description: SessionDescription, codec: VideoCodec): SessionDescription {
        val codecName = when (codec) {
            VideoCodec.H264 -> "H264"
            VideoCodec.VP8 -> "VP8"
        }
        var sdp = description.description
        if (!codecName.isBlank()) {
            // Lines are split and joined with CRLF, so an SDP that uses bare LF line endings is
            // seen as one line and left unchanged.
            val lines = sdp.split("\r\n").toMutableList()
            val videoIndex = lines.indexOfFirst { it.startsWith("m=video") }
            if (videoIndex != -1) {
                val payloadCodecs = LinkedHashMap<String, String>()
                for (line in lines) {
                    if (line.startsWith("a=rtpmap:")) {
                        val parts = line.substringAfter("a=rtpmap:", line).split(" ")
                        if (parts.size >= 2) {
                            val payload = parts[0].trim()
                            val encoding = parts[1]
                            payloadCodecs[payload] = encoding.substringBefore("/", encoding).trim()
                        }
                    }
                }
                val matching = LinkedHashMap<String, String>()
                for ((payload, name) in payloadCodecs) {
                    if (name.equals(codecName, ignoreCase = true)) {
                        matching[payload] = name
                    }
                }
                val preferred = matching.keys.toMutableSet()
                if (preferred.isNotEmpty()) {
                    for (line in lines) {
                        if (line.startsWith("a=fmtp:")) {
                            val rest = line.substringAfter("a=fmtp:", line)
                            val payload = rest.substringBefore(" ", rest).trim()
                            val apt = line.substringAfter("apt=", "")
                            if (apt.isNotEmpty() && preferred.contains(apt.substringBefore(";", apt).trim())) {
                                preferred.add(payload)
                            }
                        }
                    }
                    val mLine = lines[videoIndex].split(" ").toMutableList()
                    // An m-line with only the three header fields and no payload types is left as
                    // it is.
                    if (mLine.size > 3) {
                        val head = mLine.subList(0, 3).joinToString(" ")
                        val payloads = mLine.drop(3)
                        val ordered = ArrayList<String>()
                        for (payload in payloads) {
                            if (preferred.contains(payload) && !ordered.contains(payload)) {
                                ordered.add(payload)
                            }
                        }
                        for (payload in payloads) {
                            if (!ordered.contains(payload)) {
                                ordered.add(payload)
                            }
                        }
                        lines[videoIndex] = head + " " + ordered.joinToString(" ")
                        sdp = lines.joinToString("\r\n")
                    }
                }
            }
        }
        return SessionDescription(description.type, sdp)
    }

    /**
     * Does nothing when no render observer is planned; otherwise it sorts observers into texture
     * and CPU groups and delivers the frame to each group.
     */
    fun dispatchRenderObservers(frame: VideoFrame, sourceId: String) {
        val plan = renderObserverPlan
        if (plan.textureObservers.isNotEmpty() || plan.cpuObservers.isNotEmpty()) {
            val buffer = frame.buffer
            val textureBuffer = buffer as? VideoFrame.TextureBuffer
            val textureObservers = ArrayList<Any?>()
            for (observer in plan.textureObservers) {
                if (observer != null) {
                    throw ClassCastException()
                }
                if (isMethodOverridden(VideoFrameObserver::class.java, "onTextureFrame", arrayOf<Class<*>>(TextureFrame::class.java))) {
                    textureObservers.add(observer)
                }
            }
            val cpuObservers = ArrayList<Any?>()
            for (observer in plan.cpuObservers) {
                if (observer != null) {
                    throw ClassCastException()
                }
                if (isMethodOverridden(VideoFrameObserver::class.java, "onFrame", arrayOf<Class<*>>(FrameHandle::class.java))) {
                    cpuObservers.add(observer)
                }
            }
            if (textureBuffer != null && textureObservers.isNotEmpty()) {
                textureBuffer.textureId
                textureBuffer.width
                textureBuffer.height
                frame.rotation
                frame.timestampNs
                RendererCommon.convertMatrixFromAndroidGraphicsMatrix(textureBuffer.transformMatrix)
                for (observer in textureObservers) {
                    if (observer != null) {
                        throw ClassCastException()
                    }
                    try {
                        throw NullPointerException()
                    } catch (e: Throwable) {
                        WhipHelper.logWarn("RtcCallCore", "Interactive RTC render texture observer threw: " + e.message)
                    }
                }
            }
            if (cpuObservers.isNotEmpty()) {
                // The warning is logged only once per core because converting texture frames to
                // I420 costs a copy on every frame.
                if (textureBuffer != null && !cpuObserverWarningLogged) {
                    val names = cpuObservers.joinToString { it?.javaClass?.name.toString() }
                    WhipHelper.logWarn(
                        "RtcCallCore",
                        "Interactive RTC render CPU observers active on texture-backed frames. observers=" +
                            cpuObservers.size + "[" + names +
                            "]. This triggers texture-to-CPU conversion; prefer TEXTURE_2D observers unless CPU access is required.",
                    )
                    cpuObserverWarningLogged = true
                }
                var i420: VideoFrame.I420Buffer? = null
                // A failed I420 conversion skips CPU delivery for that frame instead of failing
                // the capture pipeline.
                try {
                    i420 = frame.buffer.toI420()
                } catch (e: Throwable) {
                }
                val cpuFrame: RenderFrame? = if (i420 != null) {
                    FrameHandle(I420Frame(i420), frame.rotation, frame.timestampNs, sourceId)
                } else {
                    null
                }
                if (cpuFrame != null) {
                    try {
                        notifyFrameObservers(cpuObservers)
                    } finally {
                        cpuFrame.release()
                    }
                }
            }
        }
    }

    /**
     * Reports only for the peer that is still registered and open; a stale peer's empty SDP is
     * logged and ignored. The current peer is closed after the listener has seen the error.
     */
    fun onEmptyLocalSdp(stage: String, peer: PeerConnectionSession) {
        if (!isCurrentPeer(peer)) {
            WhipHelper.logWarn("RtcCallCore", stage + " empty SDP ignored for stale peer=" + peer.peerId)
            return
        }
        reportError(
            "sdp_create_failed: empty local SDP",
            InteractiveFailureContext(
                errorCode = "SDP_CREATE_FAILED", phase = "SDP_NEGOTIATION", recoverable = false,
                failureScope = "PEER_CONNECTION", endsSession = true, classificationSource = "SDK_STATE",
                transportDetailCode = "EMPTY_LOCAL_SDP", nativeErrorDomain = "LIBWEBRTC", nativeErrorName = stage,
                peerUserId = peer.peerId,
            ),
            afterNotify = { peer.close() },
        )
    }

    /**
     * Sizes of zero or below are ignored. Width and height are packed into one Long, e.g. 1280x720
     * becomes (1280 shl 32) or 720, and the listener hears only when the packed value differs from
     * the last one for that peer.
     */
    fun onRemoteVideoSize(peerId: String, width: Int, height: Int) {
        val sizes = videoSizes
        if (width > 0 && height > 0) {
            val packed = (width.toLong() shl 32) or (height.toLong() and 0xffffffffL)
            val previous = sizes[peerId]
            if (previous == null || previous != packed) {
                sizes[peerId] = packed
                mainHandler.post { listener.onRemoteVideoSizeChanged(peerId, width, height) }
            }
        }
    }

    /**
     * In P2P mode any refresh request rebuilds all peers on the P2P executor; in group mode only
     * the named peer is refreshed on the core executor.
     */
    fun refreshPeer(peerId: String) {
        if (isP2p()) {
            p2pExecutor().submit { callbacks.refreshP2pPeers() }
            return
        }
        executor.execute { callbacks.refreshPeer(peerId) }
    }

    /**
     * Null arguments keep the previous value, and an unknown user starts as camera enabled. The
     * listener hears only on a change of "screen and enabled": camera to screen enabled posts
     * true, screen enabled to screen disabled posts false, and a camera size change posts nothing.
     */
    fun updateRemoteSource(userId: String, source: VideoSourceType?, enabled: Boolean?) {
        val states = remoteSourceStates
        val screenActive: Boolean?
        synchronized(states) {
            val previous = states[userId] ?: MediaState(VideoSource2.CAMERA, true)
            val newSource = source ?: previous.source
            val newEnabled = enabled ?: previous.enabled
            states[userId] = MediaState(newSource, newEnabled)
            val wasScreen = previous.source == VideoSourceType.SCREEN && previous.enabled
            val isScreen = newSource == VideoSourceType.SCREEN && newEnabled
            screenActive = if (wasScreen == isScreen) null else isScreen
        }
        if (screenActive != null) {
            mainHandler.post { listener.onRemoteScreenShareChanged(userId, screenActive) }
        }
    }

    /**
     * Stores the user's remote video signal and returns it when it should be reported: when it
     * differs from the cached one, or, for a user with nothing cached yet, only when initialJoin is
     * true. Returns null otherwise.
     */
    fun cacheUserState(userId: String, state: RemoteVideoSignalState, initialJoin: Boolean): RemoteVideoSignalState? {
        val cache = remoteStreamCache
        synchronized(cache) {
            val previous = cache.put(userId, state)
            if (previous == null) {
                return if (initialJoin) state else null
            }
            return if (previous != state) state else null
        }
    }

    fun notifyUserJoined(userId: String) {
        // The timestamp is taken before the set check, so it reflects when the join was seen
        // rather than when the post runs.
        val elapsedRealtime = SystemClock.elapsedRealtime()
        if (announcedUsers.add(userId)) {
            mainHandler.post { listener.onUserJoined(userId, elapsedRealtime) }
            // The session then maps the user's stream and reports the join (P2P; group slots do it
            // when their player is made).
            mainHandler.post(CallActionTask(this, userId, 2))
        }
    }

    /**
     * Only TOKEN errors without their own expiry get one, computed from the stored expiry:
     * expiring at 1000 with the clock at 940 gives 60, and an already expired token gives a
     * negative number. The value is clamped to the Int range.
     */
    fun withTokenExpiry(error: InteractiveFailureContext): InteractiveFailureContext {
        if (error.failureScope == "TOKEN" && error.tokenExpiryDeltaSec == null) {
            val expiresAt = tokenExpiresAt
            if (expiresAt != null) {
                return error.copy(
                    tokenExpiryDeltaSec = (expiresAt - System.currentTimeMillis() / 1000L)
                        .coerceIn(-2147483648L, 2147483647L).toInt(),
                )
            }
        }
        return error
    }

    /**
     * Group teardown: stops audio, cancels reconnects, closes signaling, then stops the publisher
     * and every player, clearing all per-call maps. Native objects are captured into locals and
     * nulled here, but disposed on the IO scope only after all group channels report release and
     * peer holders drain, so a callback still in flight never touches a disposed factory.
     */
    fun leaveChannel(onReleased: (() -> Unit)?) {
        if (isP2p()) {
            releaseP2p(onReleased)
            return
        }
        pendingVideoEnabled = null
        // Bumping the intent generation makes any deferred video intent work queued before the
        // leave see that it is stale.
        videoIntentGeneration.incrementAndGet()
        mediaFactory?.retire()
        cancelReconnect()
        signaling?.close()
        leaveGeneration.incrementAndGet()
        groupJoined.set(false)
        val group = groupSession
        groupSession = null
        val released = CompletableDeferred<Unit>()
        if (group == null) {
            released.complete(Unit)
        } else {
            val onAllReleased = { released.complete(Unit) }
            group.stopped.set(true)
            val slots = group.peers.values.toList()
            group.peers.clear()
            // One count for the publisher plus one per player slot; each release decrements it and
            // the deferred completes when it hits zero, e.g. two players and a publisher start at
            // 3.
            val remaining = AtomicInteger(slots.size + 1)
            val onChannelReleased = {
                if (remaining.decrementAndGet() == 0) {
                    onAllReleased()
                }
            }
            val publisher: WhipClient?
            synchronized(group.publisherLock) {
                publisher = group.publisher
                group.publisher = null
            }
            if (publisher != null) {
                PublisherRegistry.clear(publisher)
            }
            if (publisher == null) {
                onChannelReleased()
            } else {
                publisher.stopClient(onChannelReleased)
            }
            for (slot in slots) {
                val player = slot.player
                slot.player = null
                slot.renderer = null
                // A slot without a player counts as already released so the counter can still
                // reach zero.
                if (player == null) {
                    onChannelReleased()
                    continue
                }
                player.stop(true, "end play", onChannelReleased)
            }
        }
        for (peer in peers.values) {
            peer.close()
        }
        peers.clear()
        primaryStatsPeerId = null
        announcedUsers.clear()
        requestedUsers.clear()
        videoSizes.clear()
        publishedUsers.clear()
        synchronized(remoteSourceStates) {
            remoteSourceStates.clear()
        }
        synchronized(remoteStreamCache) {
            remoteStreamCache.clear()
        }
        peerStatsCache.clear()
        remoteVideoActive.clear()
        videoOffReason.set(null)
        conferenceBitrate = null
        publishStreamId = null
        stopCapture()
        capturer?.dispose()
        capturer = null
        unbindFrameObservers()
        surfaceHelper?.dispose()
        surfaceHelper = null
        // The local preview sink is removed from the track before the track is disposed later.
        val target = localRenderTarget
        if (target != null) {
            videoTrack?.removeSink(target.sink())
        }
        val oldVideoTrack = videoTrack
        val oldVideoSource = videoSource
        val slot = audioTrackSlot
        val oldAudioTrack: AudioTrack?
        synchronized(slot) {
            oldAudioTrack = slot.track
            slot.track = null
        }
        val oldAudioSource = audioSource
        val oldFactory = peerConnectionFactory
        val oldAudioDeviceModule = audioDeviceModule
        val oldMediaFactory = mediaFactory
        val oldEglBase = eglBase
        val handle: Long?
        synchronized(foregroundLock) {
            handle = foregroundHandle
            foregroundHandle = null
        }
        videoTrack = null
        videoSource = null
        audioSource = null
        peerConnectionFactory = null
        audioDeviceModule = null
        mediaFactory = null
        eglBase = null
        AudioRouteManager.release(handle)
        renderTargets.clear()
        // Screen and saved camera capturers are disposed on a best-effort basis; an exception from
        // one does not stop the rest of the teardown.
        try {
            savedCameraCapturer?.dispose()
        } catch (e: Exception) {
        }
        savedCameraCapturer = null
        try {
            screenCapturer?.stopCapture()
        } catch (e: Exception) {
        }
        try {
            screenCapturer?.dispose()
        } catch (e: Exception) {
        }
        screenCapturer = null
        // Disposal order runs tracks, sources, then the peer connection factory, then the media
        // factory, audio device module and EGL context, so nothing is released while an object
        // created from it is still alive.
        ioScope.launch {
            released.await()
            // Waits up to three seconds for peer holders; after that the release goes ahead with
            // only a warning.
            awaitPeerHolders(3000L)
            oldVideoTrack?.dispose()
            oldVideoSource?.dispose()
            oldAudioTrack?.dispose()
            oldAudioSource?.dispose()
            oldFactory?.dispose()
            oldMediaFactory?.tryRelease()
            oldAudioDeviceModule?.release()
            oldEglBase?.release()
            if (onReleased != null) {
                mainHandler.post { onReleased() }
            }
        }
    }

    fun setRenderObservers(observers: List<Any?>) {
        renderObservers = observers
        val matched = ArrayList<Any?>()
        val iterator = observers.iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) throw NullPointerException()
            throw ClassCastException()
        }
        val textureObservers = ArrayList<Any?>()
        val textureIterator = matched.iterator()
        if (textureIterator.hasNext()) {
            if (textureIterator.next() == null) throw NullPointerException()
            throw ClassCastException()
        }
        val cpuObservers = ArrayList<Any?>()
        val cpuIterator = matched.iterator()
        if (cpuIterator.hasNext()) {
            if (cpuIterator.next() == null) throw NullPointerException()
            throw ClassCastException()
        }
        renderObserverPlan = RenderObserverPlan(textureObservers, cpuObservers)
    }

    /**
     * Clears any screen capture request and cancels a frame producer capturer, then moves the P2P
     * executor from OPEN to CLOSING exactly once and lets it run the graph release on its own
     * thread. Every caller gets the executor's closed future, so a second call only waits for the
     * first close.
     */
    fun releaseP2p(onReleased: (() -> Unit)?): CompletableFuture<*> {
        screenCaptureIntent.set(null)
        (capturer as? ExternalVideoCapturer)?.invalidateSession()
        p2pGeneration.incrementAndGet()
        pendingVideoEnabled = null
        mediaFactory?.retire()
        val p2p = p2pExecutor()
        val release: () -> Boolean = { releaseP2pGraph() }
        synchronized(p2p.lock) {
            if (p2p.state == P2pExecutorState.OPEN) {
                p2p.state = P2pExecutorState.CLOSING
                p2p.executor.execute { p2p.finishClose(release) }
            }
        }
        // onReleased is posted to the main looper after the executor reports closed, not when this
        // method returns.
        val future = p2p.closedFuture.thenApply { Unit }
        if (onReleased != null) {
            future.thenRun { mainHandler.post { onReleased() } }
        }
        return future
    }

    /** Tears down the P2P media graph; false when capture could not be stopped in time. */
    fun releaseP2pGraph(): Boolean {
        // Peers are closed before capture is stopped; if the stop timed out and capture is still
        // marked running, the method returns false without disposing anything.
        for (peer in peers.values) {
            peer.close()
        }
        peers.clear()
        stopCapture()
        if (captureRunning) {
            return false
        }
        capturer?.dispose()
        capturer = null
        unbindFrameObservers()
        surfaceHelper?.dispose()
        surfaceHelper = null
        videoTrack?.dispose()
        videoTrack = null
        videoSource?.dispose()
        videoSource = null
        synchronized(audioTrackSlot) {
            audioTrackSlot.track?.dispose()
            audioTrackSlot.track = null
        }
        audioSource?.dispose()
        audioSource = null
        peerConnectionFactory?.dispose()
        peerConnectionFactory = null
        // The audio binding goes with the factory (as in group teardown): its lease closing is
        // what lets the next call build a media graph.
        if (mediaFactory?.tryRelease() == false) {
            return false
        }
        mediaFactory = null
        audioDeviceModule = null
        eglBase?.release()
        eglBase = null
        return true
    }

    /**
     * AUTO mirrors only a front camera that is the current source with no screen capture pending;
     * ALWAYS and NEVER ignore the source and facing.
     */
    fun shouldMirrorLocal(): Boolean {
        val facing = cameraFacing
        val mode = mirrorMode
        val cameraActive = videoSourceType == VideoSourceType.CAMERA && !isScreenCapturePending()
        val front = facing == CameraHelper.Facing.FRONT
        return when (mode) {
            MirrorMode.AUTO -> cameraActive && front
            MirrorMode.ALWAYS -> true
            MirrorMode.NEVER -> false
        }
    }

    /**
     * The callback receives true only when the future completed with true; an exceptional
     * completion (the exception argument is ignored) or any other result gives false.
     */
    fun completeOnCore(future: CompletableFuture<*>, callback: (Boolean) -> Unit) {
        future.whenComplete { result, _ -> callback(result == true) }
    }

    fun isRemoteAudioAllowed(peerId: String): Boolean = remoteAudioEnabled && !audioBlockedPeers.contains(peerId)

    fun connect(signalingUrl: String): Boolean {
        if (!signalingUrl.startsWith("ws://") && !signalingUrl.startsWith("wss://")) {
            throw IllegalArgumentException("signalingUrl must be ws:// or wss://")
        }
        if (!signalingStarted.compareAndSet(false, true)) {
            return false
        }
        scope.launch { callbacks.connectSignaling(signalingUrl) }
        return true
    }

    fun isRemoteVideoAllowed(peerId: String): Boolean = remoteVideoEnabled && !videoBlockedPeers.contains(peerId)

    /**
     * Gives a new peer connection its send-receive video transceiver and, when there is one, the
     * local audio track; the video sender then carries the local track only while video is being
     * published.
     */
    fun ensureVideoSender(connection: Any?, peer: PeerConnectionSession) {
        if (peer.videoSender != null) return
        val pc = connection as PeerConnection
        val streamIds = listOf("stream-" + config.userId)
        val transceiver = pc.addTransceiver(
            MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV, streamIds),
        )
        peer.videoSender = transceiver.sender
        audioTrackSlot.track?.let {
            pc.addTransceiver(it, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV, streamIds))
        }
        peer.applyVideoSending(this, isVideoPublishing())
    }

    /** The STUN/TURN servers the signaling gave with JOIN_OK; each new P2P peer uses them. */
    @Volatile var turnCredentials: List<TurnCredentials> = emptyList()

    /**
     * ICE servers for P2P peer connections: those the signaling gave. The call configuration
     * names none of its own, so without them peers gather host candidates only.
     */
    val mergedIceServers: List<PeerConnection.IceServer>
        get() = turnCredentials.map { turn ->
            PeerConnection.IceServer.builder(turn.uris)
                .setUsername(turn.username ?: "")
                .setPassword(turn.credential ?: "")
                .createIceServer()
        }

    /**
     * A P2P peer's remote video track arrived (posted to the main looper): the peer's render
     * target gets the track when its video is allowed. A closed or replaced peer is ignored.
     */
    fun onRemoteVideoTrack(peer: PeerConnectionSession, track: VideoTrack) {
        if (peer.closed || peers[peer.peerId] !== peer || peer.videoTrack !== track) return
        peer.setVideoEnabled(isRemoteVideoAllowed(peer.peerId))
    }

    /**
     * Whether a group user's video is drawn: the app allows it, the user's own override has not
     * turned it off and the user does not report video off.
     */
    fun shouldSubscribeVideo(userId: String): Boolean {
        if (!isRemoteVideoAllowed(userId)) return false
        val slot = groupSession?.peers?.get(userId)
        if (slot != null && !slot.videoEnabled) return false
        return remoteVideoActive[userId] != false
    }

    /** The built local video graph, or null before createMediaGraph and after leave. */
    val mediaPipeline: MediaPipeline?
        get() = if (peerConnectionFactory != null) MediaPipeline(this) else null

    /** Screen capture state of this core for the session's screen-share host. */
    fun screenShareBackend(): SnapshotSource? = StatsSnapshotSource(this, 1)

    /**
     * Peers whose video the app refuses (the block list); setting it allows every peer left out
     * and blocks every peer listed, applying each change to existing peers or slots.
     */
    var videoSubscriptions: List<String>
        get() = videoBlockedPeers.toList()
        set(value) {
            for (peerId in videoBlockedPeers.toList()) {
                if (peerId !in value) setRemoteVideoAllowed(peerId, true)
            }
            for (peerId in value) setRemoteVideoAllowed(peerId, false)
        }

    /**
     * Replaces the audio block list; group slots re-evaluate their players at once, P2P peers
     * read the list when their audio arrives.
     */
    fun setAudioSubscriptions(peerIds: List<String>) {
        audioBlockedPeers.clear()
        audioBlockedPeers.addAll(peerIds)
        val session = groupSession ?: return
        for (slot in session.peers.values) {
            slot.player?.setAudioEnabled(isRemoteAudioAllowed(slot.config.userId))
        }
    }

    /**
     * Rebuilds the video settings from the current values: a new encoding snapshot (forwarded to
     * the group session), the senders' policies and, in group mode, the conference bitrate.
     */
    fun rebuildVideoSettings() {
        publishEncodingSnapshot()
        refreshSenderPolicies()
        updateConferenceBitrate()
    }

    /**
     * Picks the first device with the wanted facing and falls back to the other facing, e.g.
     * asking for FRONT on a device with only a back camera returns a back capturer. Returns null
     * when there is no enumerator or neither facing matches.
     */
    fun createCameraCapturer(
        enumerator: CameraEnumerator?,
        facing: CameraHelper.Facing,
        events: CameraEventsListener,
    ): VideoCapturer? {
        if (enumerator == null) {
            return null
        }
        val deviceNames = enumerator.deviceNames
        val create = { wanted: CameraHelper.Facing ->
            val name = deviceNames.firstOrNull {
                if (wanted == CameraHelper.Facing.FRONT) enumerator.isFrontFacing(it) else enumerator.isBackFacing(it)
            }
            name?.let { enumerator.createCapturer(it, events) }
        }
        var result: VideoCapturer? = create(facing)
        if (result == null) {
            val front = CameraHelper.Facing.FRONT
            result = create(if (facing == front) CameraHelper.Facing.BACK else front)
        }
        return result
    }

    /**
     * Group mode starts whenever capture is not running; P2P mode also needs to be joined and not
     * blocked. In P2P mode a missing capturer is created lazily once camera permission exists, and
     * the listener always hears the resulting running flag after an attempt.
     */
    fun startCapture() {
        if ((!isP2p() || joined.get() && captureBlockedReason == null) && !captureRunning) {
            try {
                var active = capturer
                if (active == null) {
                    val source = videoSource
                    if (isP2p() && hasCameraPermission() && source != null) {
                        active = createCameraCapturer(cameraEnumerator(), cameraFacing, CameraEventsListener(this))
                        if (active != null) {
                            val observer = MultiHolder(source.capturerObserver, FrameTap { frame: VideoFrame ->
                                dispatchRenderObservers(frame, config.userId)
                            })
                            capturer = active
                            active.initialize(surfaceHelper, appContext, observer)
                        }
                    }
                }
                if (active == null) {
                    return
                }
                // Group capture always needs camera permission; P2P needs it only for a camera
                // capturer, so screen or frame producer capturers can start without it.
                if ((!isP2p() || active is CameraVideoCapturer) && !hasCameraPermission()) {
                    setLocalVideoState(LocalVideoState.FAILED, LocalVideoReason.NO_PERMISSION)
                    return
                }
                active.startCapture(captureWidth, captureHeight, captureFps)
                captureRunning = true
            } catch (e: Exception) {
                WhipHelper.logError("RtcCallCore", "startCaptureInternal failed: " + e.message)
                setLocalVideoState(LocalVideoState.FAILED, captureFailureReason(e.message))
            }
            mainHandler.post { listener.onCaptureStateUpdated(captureRunning) }
        }
    }

    /**
     * An off reason is kept only when video is wanted, the source is the camera and no screen
     * capture is pending, and then it blocks publishing. For example, wanting camera video with
     * reason set gives (false, reason), while wanting it with no reason gives (true, USER).
     */
    fun videoPublishState(): VideoPublishState {
        val wantsVideo = isVideoPublishing()
        val reason = videoOffReason.get()
        val effective = if (!wantsVideo || videoSourceType != VideoSourceType.CAMERA || isScreenCapturePending()) {
            null
        } else {
            reason
        }
        if (wantsVideo && effective == null) {
            return VideoPublishState(true, VideoOffReason.USER)
        }
        return VideoPublishState(false, effective ?: VideoOffReason.USER)
    }

    /**
     * Group mode stops synchronously and always clears the running flag. P2P mode waits up to
     * three seconds; on timeout the lifecycle is blocked and captureRunning stays true so the
     * graph is not released underneath a capturer that is still running.
     */
    fun stopCapture() {
        if (captureRunning) {
            if (!isP2p()) {
                try {
                    capturer?.stopCapture()
                } catch (e: Exception) {
                }
                captureRunning = false
                setLocalVideoState(LocalVideoState.STOPPED, LocalVideoReason.OK)
                return
            }
            val active = capturer
            if (active != null) {
                if (!stopCaptureAndWait(active)) {
                    blockCaptureLifecycle("capture stop timed out")
                    return
                }
                captureRunning = false
                setLocalVideoState(LocalVideoState.STOPPED, LocalVideoReason.OK)
            }
        }
    }

    /**
     * leave runs first so LEAVE is sent and the group or P2P release starts; in P2P mode the core
     * executor is shut down only after the P2P close completes, and the default scope is cancelled
     * last.
     */
    fun destroy() {
        leave("destroy")
        if (isP2p()) {
            releaseP2p(null).thenRun { executor.shutdown() }
        } else {
            executor.shutdown()
        }
        scope.coroutineContext[Job]?.cancel(null)
    }

    /**
     * Each supported capturer type stops with a three second timeout and reports whether it
     * stopped; any other capturer type throws IllegalStateException.
     */
    fun stopCaptureAndWait(capturer: VideoCapturer): Boolean {
        return when (capturer) {
            is CameraVideoCapturer -> capturer.stopCaptureWithTimeout(3000L)
            is ScreenCapturerAndroid -> capturer.stopCaptureWithTimeout(3000L)
            is ExternalVideoCapturer -> capturer.stopCaptureWithTimeout(3000L)
            else -> throw IllegalStateException("Unsupported P2P producer: " + capturer.javaClass.name)
        }
    }

    /**
     * In group mode the player falls back to the slot's fallback target only if the removed target
     * is the one it was bound to. In P2P mode the sink is deactivated under its lock before being
     * detached from the track, so a frame already inside the sink sees it inactive.
     */
    fun removeRenderTarget(peerId: String, target: RenderTarget) {
        renderTargets.remove(peerId)
        if (isGroup()) {
            val slot = groupSession?.peers?.get(peerId)
            if (slot != null && slot.renderer === target) {
                slot.renderer = null
                val player = slot.player
                if (player != null) {
                    player.setRenderTarget(slot.renderGroup)
                }
            }
        } else {
            val peer = peers[peerId]
            if (peer != null) {
                val sink = peer.sinks.remove(target.targetId)
                if (sink != null) {
                    synchronized(sink.lock) {
                        sink.enabled = false
                    }
                    peer.videoTrack?.removeSink(sink)
                }
            }
        }
    }

    /**
     * Runs on the P2P executor. It stops the screen capturer with a timeout, returning false and
     * blocking capture if that fails, then resets the camera profile and, while still joined and
     * open, reinstalls the saved or a new camera on a fresh surface helper. The outcome sets
     * publishFailure, ends any external screen session and is posted to onScreenShareStopped.
     */
    fun restoreCameraAfterScreen(generation: Long): Boolean {
        val screen = screenCapturer ?: return true
        if (!stopCaptureAndWait(screen)) {
            blockCaptureLifecycle("screen audio/video stop timed out")
            return false
        }
        screen.dispose()
        screenCapturer = null
        if (capturer === screen) {
            capturer = null
        }
        captureRunning = false
        resetCaptureProfile()
        // A newer stopScreenShare call bumps the generation, and in that case the pending video
        // intent stays in place for that newer call.
        if (generation == p2pGeneration.get() || !joined.get()) {
            pendingVideoEnabled = null
        }
        var restored = true
        if (!externalVideoSource && joined.get() && p2pExecutor().state == P2pExecutorState.OPEN) {
            try {
                var camera = savedCameraCapturer
                if (camera == null) {
                    camera = if (hasCameraPermission()) {
                        createCameraCapturer(cameraEnumerator(), cameraFacing, CameraEventsListener(this))
                    } else {
                        null
                    }
                }
                savedCameraCapturer = null
                capturer = camera
                val source = videoSource
                source?.setIsScreencast(false)
                source?.adaptOutputFormat(cameraWidth, cameraHeight, cameraFps)
                // A new surface helper is created only when there is both a camera and a video
                // source; a null helper means the switch timed out or failed and capture has been
                // blocked.
                val helper = if (camera != null && source != null) {
                    replaceSurfaceHelper("camera restore")
                } else {
                    null
                }
                if (camera != null && source != null && helper != null) {
                    val observer = MultiHolder(source.capturerObserver, FrameTap { frame: VideoFrame ->
                        dispatchRenderObservers(frame, config.userId)
                    })
                    camera.initialize(helper, appContext, observer)
                    bindFrameObservers()
                    // With video wanted, the restore counts as successful only if the camera
                    // actually started.
                    if (videoEnabled) {
                        startCapture()
                        restored = captureRunning
                    }
                } else if (videoEnabled) {
                    // Video was wanted but no camera or source exists, so the restore counts as
                    // failed.
                    restored = false
                }
                videoTrack?.setEnabled(videoEnabled)
                refreshMediaPaths()
                refreshSenderPolicies()
            } catch (e: Exception) {
                restored = false
                WhipHelper.logWarn("RtcCallCore", "P2P camera restore failed: " + e.message)
            }
        }
        publishFailure = if (restored) null else PublishFailure.DEVICE_UNAVAILABLE
        val session = externalCaptureSession
        if (session?.sourceKind == VideoSource2.SCREEN && !session.stopped.get()) {
            val external = externalVideoSource
            mainHandler.post { if (external) screenShareHost?.onDetach(session) }
        }
        val result = restored
        mainHandler.post { listener.onScreenShareStopped(result) }
        return restored
    }

    /**
     * Group mode stops the publisher's screen capture through its command runner and applies the
     * pending video intent only if no newer intent arrived meanwhile. P2P mode runs
     * restoreCameraAfterScreen on the P2P executor and blocks the caller for up to 45 seconds.
     */
    fun stopScreenShare(): Boolean {
        if (!isP2p()) {
            val group = isGroup()
            var stopped = true
            if (group) {
                val session = groupSession()
                // Capturing the generation before the stop lets an intent set during the stop win
                // over the pending one.
                val generation = session.room.videoIntentGeneration.incrementAndGet()
                val publisher = session.publisher
                if (publisher == null) {
                    session.room.applyPendingVideo(null)
                } else {
                    publisher.screenGeneration.incrementAndGet()
                    stopped = publisher.runOnCaptureThread("stop_screen_capture", false) {
                        publisher.stopScreenCapture(true)
                    }
                    if (stopped && session.room.videoIntentGeneration.get() == generation) {
                        session.room.applyPendingVideo(null)
                    }
                }
                if (stopped) {
                    resetCaptureProfile()
                }
                return stopped
            }
            if (videoSourceType != VideoSourceType.SCREEN) {
                return true
            }
            val enumerator = cameraEnumerator()
            var camera = savedCameraCapturer
            if (camera == null) {
                camera = createCameraCapturer(enumerator, cameraFacing, CameraEventsListener(this)) ?: return false
            }
            val width = cameraWidth
            val height = cameraHeight
            val fps = cameraFps
            val source = videoSource
            val switched: Boolean
            if (source == null) {
                switched = false
            } else {
                val latch = CountDownLatch(1)
                val result = AtomicBoolean(false)
                val target = camera
                executor.execute {
                    CapturerReplaceTask(this, target, false, source, width, height, fps, result, latch).run()
                }
                try {
                    latch.await(3L, TimeUnit.SECONDS)
                } catch (e: InterruptedException) {
                }
                switched = result.get()
            }
            if (switched) {
                videoSource?.setIsScreencast(false)
                savedCameraCapturer = null
                try {
                    screenCapturer?.stopCapture()
                } catch (e: Exception) {
                }
                try {
                    screenCapturer?.dispose()
                } catch (e: Exception) {
                }
                screenCapturer = null
                resetCaptureProfile()
                refreshSenderPolicies()
                mainHandler.post { listener.onLocalVideoSourceChanged(videoSourceType) }
                applyPendingVideo(null)
            }
            return switched
        }
        // In P2P mode a call from the main looper returns false without doing anything, since the
        // caller would be blocked on the P2P executor.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val generation = p2pGeneration.incrementAndGet()
            try {
                val result = p2pExecutor().submit { restoreCameraAfterScreen(generation) }.get(45L, TimeUnit.SECONDS)
                return result!! as Boolean
            } catch (e: Exception) {
                if (e is InterruptedException) {
                    Thread.currentThread().interrupt()
                }
                return false
            }
        }
        return false
    }

    /**
     * Audio is sent only when the user's publish switch, the microphone, device capability and the
     * server allowance all agree.
     */
    fun audioSendAllowed(): Boolean {
        val allowance = mediaAllowance
        return audioPublishEnabled && microphoneEnabled && audioCapable && allowance.audioAllowed
    }

    /**
     * audioSignalEnabled only affects what is signalled, not whether the device sends audio.
     */
    fun audioIntent(): Boolean = audioSendAllowed() && audioSignalEnabled

    /**
     * Once in an error phase, another error phase is ignored so the first error stays reported;
     * any other phase replaces it.
     */
    fun setPhase(newPhase: CallPhase) {
        if (phase is ErrorPhase && newPhase is ErrorPhase) {
            return
        }
        phase = newPhase
        mainHandler.post { listener.onPhaseChanged(newPhase) }
    }

    /**
     * With an external source, publishing follows only its own publishing flag and the video
     * allowance. Otherwise a pending intent or pending screen capture counts as wanting video, and
     * videoSendEnabled and the allowance must also be true.
     */
    fun isVideoPublishing(): Boolean {
        if (externalVideoSource) {
            val allowance = mediaAllowance
            if (externalVideoPublishing) {
                if (allowance.videoAllowed) {
                    return true
                }
            }
            return false
        }
        val allowance = mediaAllowance
        val wantsVideo = videoEnabled || hasPendingVideo() || isScreenCapturePending()
        return wantsVideo && videoSendEnabled && allowance.videoAllowed
    }

    fun isP2p(): Boolean = !isGroup()

    /**
     * Created once and cached: Camera2 when the context supports it, otherwise Camera1.
     */
    fun cameraEnumerator(): CameraEnumerator? {
        if (cameraEnumerator == null) {
            val context = appContext
            cameraEnumerator = if (Camera2Enumerator.isSupported(context)) {
                Camera2Enumerator(context)
            } else {
                Camera1Enumerator(true)
            }
        }
        return cameraEnumerator
    }

    /**
     * Parses the token and checks in order: type, vhost, channel name and user id against the
     * config, then expiry. Each failure reports through reportTokenFailure and returns null, and a
     * null or blank token reports TOKEN_MISSING.
     */
    fun validateToken(token: String?, stage: String, fatal: Boolean): InteractiveToken? {
        if (token != null && !token.isBlank()) {
            val parsed: InteractiveToken
            try {
                parsed = app.media.util.MediaUtils.parseAccessToken(token)
            } catch (e: TokenException) {
                reportTokenFailure(
                    stage, fatal, "TOKEN_INVALID", "TOKEN_PARSE_FAILED",
                    "\u4e92\u52a8 token \u683c\u5f0f\u9519\u8bef: " + e.message, null,
                )
                return null
            }
            val type = parsed.tokenType
            if (type != TokenType.INTERACTIVE) {
                reportTokenFailure(
                    stage, fatal, "TOKEN_INVALID", "TOKEN_TYPE_MISMATCH",
                    "\u4e92\u52a8\u4fe1\u4ee4\u9700\u8981 interactive token\uff0c\u5f53\u524d\u4e3a " +
                        (if (type != null) "interactive" else "live"),
                    null,
                )
                return null
            }
            val cfg = config
            if (parsed.vhost != cfg.vhost) {
                reportTokenFailure(
                    stage, fatal, "TOKEN_INVALID", "TOKEN_VHOST_MISMATCH",
                    "\u4e92\u52a8 token \u7684 vhost \u4e0e\u5f53\u524d\u4fe1\u4ee4 vhost \u4e0d\u4e00\u81f4", null,
                )
                return null
            }
            if (parsed.scopeId != cfg.channelName) {
                reportTokenFailure(
                    stage, fatal, "TOKEN_INVALID", "TOKEN_CHANNEL_MISMATCH",
                    "\u4e92\u52a8 token \u7684 channelName \u4e0e joinChannel \u53c2\u6570\u4e0d\u4e00\u81f4", null,
                )
                return null
            }
            if (parsed.subjectId != cfg.userId) {
                reportTokenFailure(
                    stage, fatal, "TOKEN_INVALID", "TOKEN_USER_MISMATCH",
                    "\u4e92\u52a8 token \u7684 userId \u4e0e joinChannel \u53c2\u6570\u4e0d\u4e00\u81f4", null,
                )
                return null
            }
            val now = System.currentTimeMillis() / 1000L
            val expiresAt = parsed.expireEpochSecond
            // Expiry allows 90 seconds of grace: a token that expired at 1000 still passes at 1090
            // and is rejected at 1091.
            if (now - expiresAt > 90L) {
                reportTokenFailure(
                    stage, fatal, "TOKEN_EXPIRED", "TOKEN_EXPIRED_LOCAL", "\u4e92\u52a8 token \u5df2\u8fc7\u671f",
                    (expiresAt - System.currentTimeMillis() / 1000L).coerceIn(-2147483648L, 2147483647L).toInt(),
                )
                return null
            }
            return parsed
        }
        reportTokenFailure(
            stage, fatal, "TOKEN_MISSING", "CREDENTIAL_MISSING",
            "\u7f3a\u5c11 token\uff0c\u65e0\u6cd5\u5efa\u7acb\u4fe1\u4ee4\u8fde\u63a5\uff0c\u8bf7\u68c0\u67e5\u914d\u7f6e\u3002",
            null,
        )
        return null
    }

    /**
     * Created lazily with the current audio send permission and encoding snapshot already applied,
     * so the first publish uses them.
     */
    fun groupSession(): RoomPublishController {
        var session = groupSession
        if (session == null) {
            session = RoomPublishController(this)
            session.audioSendEnabled = audioSendAllowed()
            session.startPublish(false)
            session.setRuntimeConfig(encodingSnapshot)
            groupSession = session
        }
        return session
    }

    /**
     * In P2P mode a call from another thread is resent to the P2P executor while media paths are
     * refreshed at once; on that thread nothing happens until the call is joined and not blocked.
     * An external source only toggles the track from the running flag and session state, while
     * camera and screen paths start or stop capture and enable the track to match.
     */
    fun applyCaptureState() {
        if (isP2p()) {
            val p2p = p2pExecutor()
            if (Thread.currentThread() != p2p.thread) {
                p2pExecutor().submit { applyCaptureState() }
                refreshMediaPaths()
                return
            }
            if (!joined.get() || captureBlockedReason != null) {
                return
            }
        }
        val external = externalVideoSource
        var enable = false
        if (external) {
            val track = videoTrack
            if (track != null) {
                if (captureRunning) {
                    val session = externalCaptureSession
                    if (session != null && !session.stopped.get()) {
                        enable = true
                    }
                }
                track.setEnabled(enable)
            }
            refreshMediaPaths()
            return
        }
        // A custom capture or a pending screen request skips the camera start and stop here unless
        // a frame producer or screen capturer already owns capture.
        if (!isScreenCapturePending() && !customCaptureActive || capturer is ExternalVideoCapturer || screenCapturer != null) {
            if (videoEnabled || isScreenCapturePending() || isP2p() && screenCapturer != null) {
                enable = true
            }
            if (enable) {
                startCapture()
            } else {
                stopCapture()
            }
            videoTrack?.setEnabled(enable)
            refreshMediaPaths()
            return
        }
        refreshMediaPaths()
    }

    /**
     * P2P peers are created under p2pLock and only while joined and open, so a peer cannot appear
     * during close; that path throws IllegalStateException instead. A new peer starts with video
     * receiving set from the current allow list.
     */
    fun getOrCreatePeer(peerId: String): PeerConnectionSession {
        if (isP2p()) {
            synchronized(p2pLock) {
                if (!joined.get() || p2pExecutor().state != P2pExecutorState.OPEN) {
                    throw IllegalStateException("P2P call is closing")
                }
                var peer = peers[peerId]
                if (peer == null) {
                    peer = PeerConnectionSession(this, peerId)
                    peers[peerId] = peer
                    peer.setVideoEnabled(isRemoteVideoAllowed(peerId))
                }
                return peer
            }
        }
        var peer = peers[peerId]
        if (peer == null) {
            peer = PeerConnectionSession(this, peerId)
            peers[peerId] = peer
            peer.setVideoEnabled(isRemoteVideoAllowed(peerId))
        }
        return peer
    }

    /**
     * Builds the payload "vhost|channelName|userId|expiresAt|interactive", appends a hex
     * HMAC-SHA256 of it keyed with the secret, and Base64-encodes the whole string without line
     * wraps. Expiry is now in seconds plus tokenTtlSeconds, and a blank vhost throws
     * IllegalArgumentException before anything is signed.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun signToken(secret: String): GeneratedToken {
        val expiresAt = System.currentTimeMillis() / 1000 + tokenTtlSeconds
        val cfg = config
        val vhost = cfg.vhost.trim()
        if (vhost.length <= 0) {
            throw IllegalArgumentException("vhost is blank")
        }
        val payload = vhost + "|" + cfg.channelName + "|" + cfg.userId + "|" + expiresAt + "|interactive"
        val mac = Mac.getInstance("HmacSHA256")
        val charset = Charsets.UTF_8
        mac.init(SecretKeySpec(secret.toByteArray(charset), "HmacSHA256"))
        val signature = mac.doFinal(payload.toByteArray(charset))
        val signed = (payload + "|" + signature.joinToString("") { "%02x".format(it) }).toByteArray(charset)
        val encoded = Base64.encodeToString(signed, Base64.NO_WRAP)
        return GeneratedToken(encoded, expiresAt)
    }

    fun p2pExecutor(): P2pCallExecutor = p2pCallExecutor

    /**
     * The new expiry is stored before anything else, so later withTokenExpiry calls use it. With a
     * secret the refresh coroutine is started only once; without one the app gets an
     * AUTH_REFRESH_REQUIRED error and a warning.
     */
    fun onTokenRefreshNeeded(secondsLeft: Long, expiresAt: Long) {
        tokenExpiresAt = expiresAt
        val secret = tokenSecret
        if (secret != null && !secret.isBlank()) {
            if (tokenRefreshStarted) {
                return
            }
            tokenRefreshStarted = true
            scope.launch { callbacks.refreshToken(secret, secondsLeft) }
            return
        }
        emitError(
            InteractiveFailureContext(
                errorCode = "AUTH_REFRESH_REQUIRED", phase = "TOKEN_REFRESH", recoverable = true, failureScope = "TOKEN",
                endsSession = false, classificationSource = "SDK_CREDENTIAL_PROVIDER",
                transportDetailCode = "TOKEN_SECRET_UNAVAILABLE",
                tokenExpiryDeltaSec = secondsLeft.coerceIn(-2147483648L, 2147483647L).toInt(),
            ),
        )
        postWarning("Token \u5373\u5c06\u8fc7\u671f\uff0c\u4f46\u7f3a\u5c11 token secret \u65e0\u6cd5\u81ea\u52a8\u5237\u65b0")
    }

    /**
     * Compares against the platform's granted value, 0.
     */
    fun hasCameraPermission(): Boolean = appContext.checkSelfPermission("android.permission.CAMERA") == 0

    fun isScreenCapturePending(): Boolean = screenCaptureIntent.get() != null

    fun hasPendingVideo(): Boolean = pendingVideoEnabled != null

    /**
     * A peer is current only if it is the same instance held in the map and its executor is not
     * closed, so a replaced peer with the same id counts as stale.
     */
    fun isCurrentPeer(peer: PeerConnectionSession): Boolean = peers[peer.peerId] === peer && !peer.closed

    fun isGroup(): Boolean = config.callType == CallType.GROUP

    /**
     * Runs only for a joined call; it sends LEAVE with the reason unless the reason is blank, then
     * starts leaveChannel and returns to the idle phase without waiting for the release.
     */
    fun leave(reason: String) {
        if (!joined.compareAndSet(true, false)) {
            return
        }
        leaving = true
        setLocalVideoState(LocalVideoState.STOPPED, LocalVideoReason.OK)
        setConnectionState(IdleState.INSTANCE)
        val client = signaling
        if (client != null) {
            val payload = JSONObject()
            if (!reason.isBlank()) {
                payload.put("reason", reason)
            }
            client.send("LEAVE", payload)
        }
        leaveChannel { callbacks.onReleased() }
        setPhase(IdlePhase)
    }

    fun postWarning(message: String) {
        mainHandler.post { listener.onWarning(message) }
    }

    /**
     * Loads native libraries before any EGL use, and shares the given context when one was
     * supplied; the EGL base is created once and reused until a leave or release clears it.
     */
    fun eglBase(): EglBase {
        WebRtcInitializer.ensureInitialized(appContext)
        if (eglBase == null) {
            val shared = sharedEglContext
            eglBase = shared?.let { EglBase.create(it) } ?: EglBase.create()
        }
        return eglBase!!
    }

    /**
     * Returns false when already joined. The join work runs asynchronously, with the phase set to
     * joining beforehand.
     */
    fun joinChannel(localTarget: RtcTarget?): Boolean {
        if (!joined.compareAndSet(false, true)) {
            return false
        }
        leaveHandled = false
        leaving = false
        setPhase(JoiningPhase)
        localRenderTarget = localTarget
        scope.launch { callbacks.joinChannel(localTarget) }
        return true
    }

    /**
     * Skipped once the P2P executor is closing, and always finished on the main looper; the target is
     * released first (a no-op when it was never initialised) so it can be bound to the current EGL context. It
     * requires eglBase to exist.
     */
    fun prepareRenderTarget(target: RenderTarget, mirror: Boolean) {
        if (isP2p() && p2pExecutor().state != P2pExecutorState.OPEN) {
            return
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { prepareRenderTarget(target, mirror) }
            return
        }
        runCatching { target.release() }
        val eglContext = eglBase!!.eglBaseContext
        target.initialize(eglContext)
        target.setOverlayEnabled(true)
        target.setMirror(mirror)
    }

    /**
     * A group switch to the screen finished (ScreenRequestCallback): the capture takes the size and
     * frame rate of the request, the source becomes SCREEN and a new encoding snapshot is published.
     */
    fun startScreenCapture(request: RtcScreenVideoRequest) {
        captureWidth = request.width
        captureHeight = request.height
        captureFps = request.fps
        videoSourceType = VideoSource2.SCREEN
        publishEncodingSnapshot()
    }

    /**
     * Switches back to the camera dimensions and source type; a preset chosen while screen sharing
     * becomes the camera preset, and a new encoding snapshot is published.
     */
    fun resetCaptureProfile() {
        captureWidth = cameraWidth
        captureHeight = cameraHeight
        captureFps = cameraFps
        videoSourceType = VideoSourceType.CAMERA
        val preset = screenPreset
        if (preset != null) {
            cameraPreset = preset
        }
        screenPreset = null
        publishEncodingSnapshot()
    }

    fun setConnectionState(state: NullSafeEquals) {
        if (connectionState == state) {
            return
        }
        connectionState = state
        mainHandler.post { listener.onConnectionStateChanged(state) }
    }

    /** Main thread: keeps the output device type the route manager reported (CallCallback kind 1). */
    fun commitBluetoothScoState(state: Int) {
        audioRouteState = state
    }

    fun setLocalVideoState(state: LocalVideoState, reason: LocalVideoReason) {
        if (localVideoState == state && localVideoReason == reason) {
            return
        }
        localVideoState = state
        localVideoReason = reason
        mainHandler.post { listener.onLocalVideoStateChanged(state, reason) }
    }

    /**
     * While the source is the screen it uses the screen preset, falling back to the camera preset;
     * every snapshot gets a new generation and is forwarded to the group session if one exists.
     */
    fun publishEncodingSnapshot() {
        val preset = if (videoSourceType == VideoSourceType.SCREEN) {
            screenPreset ?: cameraPreset
        } else {
            cameraPreset
        }
        val snapshot = InteractiveVideoRuntimeConfig(
            captureWidth, captureHeight, captureFps, minBitrateKbps, maxBitrateKbps, hardwareEncoding, preset,
            videoSourceType, encodingGeneration.incrementAndGet(),
        )
        encodingSnapshot = snapshot
        groupSession?.setRuntimeConfig(snapshot)
    }

    fun rebuildFrameObserverLists() {
        val observers = frameObservers
        val matched = ArrayList<Any?>()
        val iterator = observers.iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) throw NullPointerException()
            throw ClassCastException()
        }
        val sourceObservers = ArrayList<Any?>()
        val sourceIterator = matched.iterator()
        if (sourceIterator.hasNext()) {
            if (sourceIterator.next() == null) throw NullPointerException()
            throw ClassCastException()
        }
        val previewObservers = ArrayList<Any?>()
        val previewIterator = matched.iterator()
        if (previewIterator.hasNext()) {
            if (previewIterator.next() == null) throw NullPointerException()
            throw ClassCastException()
        }
        frameObserverLists = FrameObserverLists(sourceObservers, previewObservers)
        bindFrameObservers()
    }

    /**
     * Group only. Counts active remote videos plus the local video if publishing, then gives each
     * a share of 3000 kbps, capped at 800 and at the configured maximum. With max 1200 and min
     * 500: three videos give max 800 and min 500, while ten videos give max 300 and min 300, as
     * min never exceeds max.
     */
    @Synchronized
    fun updateConferenceBitrate() {
        if (!isGroup()) {
            return
        }
        val active = remoteVideoActive
        var count = 0
        if (!active.isEmpty()) {
            for (entry in active.entries) {
                if (entry.value) {
                    count++
                }
            }
        }
        val videoCount = count + (if (isVideoPublishing()) 1 else 0)
        val minKbps = encodingSnapshot.minBitrateKbps
        val maxKbps = encodingSnapshot.maxBitrateKbps
        val range: ConferenceBitrate? = if (videoCount <= 0) {
            null
        } else {
            var max = Math.min(3000 / videoCount, 800)
            if (maxKbps > 0) {
                max = Math.min(maxKbps, max)
            }
            val min = Math.min(max, Math.max(minKbps, 100))
            ConferenceBitrate(min, max)
        }
        // No video at all clears the conference limit and republishes the publisher only if it
        // still carried a limit.
        if (range == null) {
            conferenceBitrate = null
            val publisher = groupSession?.publisher
            if (publisher != null && publisher.resolutionOverride != null) {
                publisher.resolutionOverride = null
                publisher.publishRuntimeConfig("publish_bitrate_cleared")
            }
            return
        }
        // An unchanged range returns without republishing, so repeated calls do not restart the
        // publish.
        if (range == conferenceBitrate) {
            return
        }
        conferenceBitrate = range
        val publisher = groupSession?.publisher
        if (publisher != null) {
            publisher.resolutionOverride = VideoBitrateRange(range.minKbps, range.maxKbps)
            publisher.publishRuntimeConfig("publish_bitrate")
        }
        WhipHelper.logInfo(
            "RtcCallCore",
            "conference bitrate: videoCount=" + videoCount + " -> min=" + range.minKbps + " max=" + range.maxKbps + " kbps",
        )
    }

    /**
     * In P2P mode it reruns on the P2P executor thread. The swap of observer bindings runs on the
     * surface helper's handler, and nothing changes when there is no helper or the new binding
     * equals the current one.
     */
    fun bindFrameObservers() {
        if (isP2p()) {
            val p2p = p2pExecutor()
            if (Thread.currentThread() != p2p.thread) {
                p2pExecutor().submit { bindFrameObservers() }
                return
            }
        }
        val helper = surfaceHelper
        if (helper != null) {
            val handler = helper.handler
            val lists = frameObserverLists
            val textureObservers = listOf<VideoFrameObserver?>(null, null).filterNotNull()
            val cpuObservers = (lists.previewObservers + lists.sourceObservers).filterNotNull()
            var binding: FrameObserverBinding? = FrameObserverBinding(textureObservers, cpuObservers)
            if (textureObservers.isEmpty() && cpuObservers.isEmpty()) {
                binding = null
            }
            val current = frameObserverBinding
            if (current != binding) {
                runOn(handler) { callbacks.swapFrameObservers(current, binding) }
                frameObserverBinding = binding
            }
        }
    }

    /**
     * Detaches frame observers on the helper's thread, or inline when there is no helper, and
     * releases the render observer binding; both fields are cleared here.
     */
    fun unbindFrameObservers() {
        val handler = surfaceHelper?.handler
        val binding = frameObserverBinding
        if (binding != null) {
            runOn(handler) { callbacks.detachFrameObservers(binding) }
            frameObserverBinding = null
        }
        renderObserverBinding?.release(handler)
        renderObserverBinding = null
    }

    /** Logs a media teardown failure of this core. */
    fun logError(message: String) {
        WhipHelper.logError("RtcCallCore", message)
    }

    /**
     * Posts one marker to the helper's GL thread and reports true only after it has run, meaning
     * everything queued before it has finished. With no helper it is true at once; if the post is
     * refused, the future fails and join throws.
     */
    fun isGlThreadDrained(): Boolean {
        val helper = surfaceHelper ?: return true
        var future = glThreadFuture
        if (future == null) {
            val created = CompletableFuture<Unit>()
            future = created
            glThreadFuture = created
            if (!helper.handler.post { created.complete(Unit) }) {
                created.completeExceptionally(IllegalStateException("Capture GL thread is closed"))
            }
        }
        if (!future.isDone) {
            return false
        }
        future.join()
        return true
    }

    /**
     * Polls every 5 ms for up to three seconds for the GL thread to drain, then disposes the old
     * helper with a three second wait before creating a new one on the current EGL context. Any
     * timeout or creation failure blocks capture and returns null.
     */
    fun replaceSurfaceHelper(stage: String): SurfaceTextureHelper? {
        val deadline = SystemClock.elapsedRealtime() + 3000L
        while (!isGlThreadDrained() && SystemClock.elapsedRealtime() < deadline) {
            Thread.sleep(5L)
        }
        if (isGlThreadDrained()) {
            val helper = surfaceHelper
            if (helper == null || helper.disposeAndAwaitRelease(3000L)) {
                surfaceHelper = null
                glThreadFuture = null
                helperReleased = false
                val fresh = SurfaceTextureHelper.create("InteractiveCapture", eglBase().eglBaseContext)
                if (fresh != null) {
                    surfaceHelper = fresh
                    return fresh
                }
                blockCaptureLifecycle("$stage helper creation failed")
                return null
            }
        }
        blockCaptureLifecycle("$stage helper switch timed out")
        return null
    }

    fun emitError(error: InteractiveFailureContext) {
        mainHandler.post { listener.onRtcError(error) }
    }

    /**
     * The log and warning fire only for the first blocking reason.
     */
    fun blockCaptureLifecycle(reason: String) {
        if (captureBlockedReason == null) {
            WhipHelper.logError("RtcCallCore", "P2P capture lifecycle blocked: $reason")
            postWarning("\u89c6\u9891\u91c7\u96c6\u8d44\u6e90\u4ecd\u5728\u56de\u6536: $reason")
        }
        captureBlockedReason = reason
    }

    /**
     * Pushes the combined audio permission to the media factory and, in group mode, to the
     * session, which then republishes.
     */
    fun syncAudioSend() {
        val allowed = audioSendAllowed()
        // Only the publish switch follows the permission; mask 852 keeps mute, external, screen,
        // music and local playback as they are.
        mediaFactory?.let { it.updateConfig(AudioIntentState.copy(it.intent, allowed, false, 852)) }
        if (isGroup()) {
            val session = groupSession
            if (session != null) {
                session.audioSendEnabled = allowed
                session.startPublish(false)
            }
        }
    }

    /**
     * A pending intent wins over the requested value, and with neither the call does nothing. The
     * pending value is cleared before setVideoEnabled so it takes effect directly; when the value
     * equals the current one, setVideoEnabled's early path may skip the republish and signalling,
     * so they are redone here.
     */
    fun applyPendingVideo(requested: Boolean?) {
        val pending = pendingVideoEnabled
        val enabled: Boolean = pending ?: (requested ?: return)
        val unchanged = hasPendingVideo() && videoEnabled == enabled
        pendingVideoEnabled = null
        setVideoEnabled(enabled)
        if (unchanged) {
            if (isGroup()) {
                groupSession?.startPublish(false)
            } else {
                applyCaptureState()
            }
            updateConferenceBitrate()
            sendMediaState(video = isVideoPublishing())
        }
    }

    /**
     * With an external source in P2P mode the refresh goes to the core executor, and a rejection
     * after shutdown is ignored. Otherwise each peer applies the current sending flag through its
     * connection holder.
     */
    fun refreshMediaPaths() {
        if (externalVideoSource && !isGroup()) {
            try {
                executor.execute { callbacks.refreshExternalVideo() }
                return
            } catch (e: RejectedExecutionException) {
                return
            }
        }
        val sending = isVideoPublishing()
        for (peer in peers.values) {
            val core = peer.owner
            peer.holder.tryWithConnection { peer.applyVideoSending(core, sending) }
        }
    }

    /**
     * Peers whose connection holder cannot be acquired right away are skipped rather than waited
     * on; acquire and release are paired so a closing peer is not touched.
     */
    fun refreshSenderPolicies() {
        for (peer in peers.values) {
            val holder = peer.holder
            val core = peer.owner
            if (!holder.acquire()) {
                continue
            }
            try {
                if (!holder.disposed) {
                    core.applySenderPolicy(peer.videoSender, "runtime_update")
                }
            } finally {
                holder.release()
            }
        }
    }

    /**
     * Sends only the fields given: without video and source the video flag is omitted. When a
     * video flag is sent, the source is also sent, reported as CAMERA whenever video is not being
     * published, e.g. a stopped screen share is announced as camera off. The local listener always
     * hears it, but CONTROL is sent only once signaling has joined.
     */
    fun sendMediaState(
        audio: Boolean? = null,
        video: Boolean? = null,
        source: VideoSourceType? = null,
        offReason: VideoOffReason? = null,
    ) {
        // Switching to the screen drops any camera off reason, since that reason only applies to
        // the camera.
        if (source == VideoSourceType.SCREEN) {
            videoOffReason.set(null)
        }
        var resolvedVideo = video
        if (resolvedVideo == null) {
            resolvedVideo = videoPublishState().enabled
            if (source == null) {
                resolvedVideo = null
            }
        }
        if (audio != null || resolvedVideo != null || source != null) {
            val payload = JSONObject()
            if (audio != null) {
                payload.put("audio", audio)
            }
            if (resolvedVideo != null) {
                payload.put("video", resolvedVideo)
                if (!resolvedVideo) {
                    payload.put("videoOffReason", SqlCallHandler.videoOffReasonName(offReason ?: VideoOffReason.USER))
                }
            }
            if (source != null || resolvedVideo != null) {
                var resolvedSource = source ?: videoSourceType
                val publishing = videoPublishState().enabled
                if (!publishing) {
                    resolvedSource = VideoSourceType.CAMERA
                }
                signaling?.videoSource = resolvedSource
                payload.put("videoSource", with(SqlCallHandler) { resolvedSource.sourceName() })
            }
            mainHandler.post { listener.onLocalMediaStateChanged() }
            val client = signaling
            if (client != null && client.joined) {
                client.send("CONTROL", payload)
            }
        }
    }

    /**
     * In P2P mode it reruns on the P2P executor. Camera values always update; during screen
     * sharing only the screen preset changes so the screen capture profile stays in place,
     * otherwise the capture profile and source format follow the new config at once.
     */
    fun applyVideoConfig(config: RtcSessionVideoConfig) {
        if (isP2p()) {
            val p2p = p2pExecutor()
            if (Thread.currentThread() != p2p.thread) {
                p2pExecutor().submit { applyVideoConfig(config) }
                return
            }
        }
        cameraWidth = config.width
        cameraHeight = config.height
        cameraFps = config.fps
        videoCodec = config.codecType
        minBitrateKbps = config.minBitrateKbps
        maxBitrateKbps = config.maxBitrateKbps
        mirrorMode = config.mirrorMode
        val session = groupSession
        if (session != null) {
            val publisher = session.publisher
            if (publisher != null) {
                session.configurePublisher(publisher)
            }
        }
        mainHandler.post { localRenderTarget?.setMirror(shouldMirrorLocal()) }
        if (videoSourceType == VideoSourceType.SCREEN) {
            screenPreset = config.degradationPreference
        } else {
            captureWidth = config.width
            captureHeight = config.height
            captureFps = config.fps
            cameraPreset = config.degradationPreference
            videoSource?.adaptOutputFormat(captureWidth, captureHeight, captureFps)
        }
        // P2P applies sender policies inline on the current executor thread, group mode on the
        // core executor.
        val applySenders = { refreshSenderPolicies() }
        if (isP2p()) {
            applySenders()
        } else {
            executor.execute { applySenders() }
        }
        // Only group mode publishes a new encoding snapshot and recomputes the conference bitrate
        // here.
        if (isGroup()) {
            publishEncodingSnapshot()
            updateConferenceBitrate()
        }
        mainHandler.post { listener.onVideoConfigApplied() }
    }

    /**
     * The target is stored even when no slot or peer exists yet. In group mode it is prepared
     * unmirrored and bound to the slot's player; in P2P mode a sink is created once per target id
     * and added only after the peer's remote video is ready.
     */
    fun addRenderTarget(peerId: String, target: RenderTarget) {
        renderTargets[peerId] = target
        if (isGroup()) {
            prepareRenderTarget(target, false)
            val slot = groupSession?.peers?.get(peerId)
            if (slot != null) {
                slot.renderer = target
                slot.room.room.prepareRenderTarget(target, false)
                val player = slot.player
                if (player != null) {
                    player.setRenderTarget(target)
                }
            }
        } else {
            val peer = peers[peerId]
            if (peer != null) {
                val sinks = peer.sinks
                val core = peer.owner
                core.prepareRenderTarget(target, false)
                // Remote video is ready once the peer has received its video track.
                if (peer.videoTrack != null) {
                    var sink = sinks[target.targetId]
                    if (sink == null) {
                        sink = PeerVideoSink(core, target.videoSink, peer.peerId)
                        sinks[target.targetId] = sink
                    }
                    peer.videoTrack?.addSink(sink)
                }
            }
        }
    }

    /**
     * A no-op when the global switch already has this value; otherwise each group slot's player or
     * each P2P peer re-evaluates receiving against the global switch and its own block list.
     */
    fun setRemoteVideoEnabled(enabled: Boolean) {
        if (remoteVideoEnabled != enabled) {
            remoteVideoEnabled = enabled
            if (isGroup()) {
                val session = groupSession
                if (session != null) {
                    for (slot in session.peers.values) {
                        slot.player?.setVideoEnabled(slot.room.room.isRemoteVideoAllowed(slot.config.userId))
                        slot.refreshPlayer()
                    }
                }
            } else {
                for ((peerId, peer) in peers) {
                    peer.setVideoEnabled(isRemoteVideoAllowed(peerId))
                }
            }
        }
    }

    /**
     * Polls every 20 ms until no holders remain or the timeout passes; a timeout is only logged
     * and the caller continues.
     */
    suspend fun awaitPeerHolders(timeoutMs: Long) {
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        val holders = pendingHolders
        while (holders.get() > 0 && SystemClock.elapsedRealtime() < deadline) {
            delay(20L)
        }
        val remaining = holders.get()
        if (remaining > 0) {
            WhipHelper.logWarn(
                "RtcCallCore",
                "Timed out waiting for $remaining peer holder(s) to dispose; proceeding with factory release",
            )
        }
    }

    /**
     * While a video intent or screen capture is pending, the generation is not bumped and no local
     * video state is reported, and a pending value is overwritten with the new one. Turning video
     * off also drops any off reason.
     */
    fun setVideoEnabled(enabled: Boolean) {
        val intentPending = hasPendingVideo() || isScreenCapturePending()
        if (pendingVideoEnabled != null) {
            pendingVideoEnabled = enabled
        }
        if (!intentPending) {
            videoIntentGeneration.incrementAndGet()
        }
        if (!enabled) {
            videoOffReason.set(null)
        }
        // Same value: re-enabling outside a pending intent still re-applies capture or publish,
        // which restarts a stopped capturer; nothing is signalled.
        if (videoEnabled == enabled) {
            if (enabled && !intentPending) {
                if (isGroup()) {
                    groupSession?.startPublish(false)
                } else {
                    applyCaptureState()
                }
            }
            return
        }
        videoEnabled = enabled
        if (!intentPending) {
            if (!enabled) {
                setLocalVideoState(LocalVideoState.STOPPED, LocalVideoReason.OK)
            } else if (!customCaptureActive && !externalVideoSource && !hasCameraPermission()) {
                setLocalVideoState(LocalVideoState.FAILED, LocalVideoReason.NO_PERMISSION)
            }
        }
        if (isGroup()) {
            groupSession?.startPublish(false)
        } else {
            applyCaptureState()
        }
        updateConferenceBitrate()
        sendMediaState(video = isVideoPublishing())
    }

    /**
     * Bumping the generation makes any reconnect already running see it is stale; the posted task
     * is removed from the main looper and the attempt counter resets.
     */
    fun cancelReconnect() {
        reconnectGeneration.incrementAndGet()
        val task = reconnectTask
        if (task != null) {
            mainHandler.removeCallbacks(task)
        }
        reconnectTask = null
        reconnectAttempt = 0
        reconnectReason = null
    }

    /**
     * Changing the send switch republishes in group mode or refreshes peer paths in P2P mode, then
     * recomputes bitrate and signals the video state together with the current source.
     */
    fun setVideoSendEnabled(enabled: Boolean) {
        if (videoSendEnabled == enabled) {
            return
        }
        videoSendEnabled = enabled
        if (isGroup()) {
            groupSession?.startPublish(false)
        } else {
            refreshMediaPaths()
        }
        updateConferenceBitrate()
        sendMediaState(video = videoPublishState().enabled, source = videoSourceType)
    }

    /**
     * Without camera permission the result is always NO_PERMISSION. Otherwise the lowercased
     * message decides: "background" gives IN_BACKGROUND, "multi-window" or "multiple foreground"
     * gives MULTIPLE_FOREGROUND_APPS, "busy", "in use" or "disconnect" gives DEVICE_BUSY, and
     * anything else, including null, gives CAPTURE_FAILURE.
     */
    fun captureFailureReason(message: String?): LocalVideoReason {
        if (!hasCameraPermission()) {
            return LocalVideoReason.NO_PERMISSION
        }
        val text = (message ?: "").lowercase(Locale.US)
        if (text.contains("background")) {
            return LocalVideoReason.IN_BACKGROUND
        }
        if (!text.contains("multiple foreground") && !text.contains("multi-window")) {
            if (!text.contains("busy") && !text.contains("in use") && !text.contains("disconnect")) {
                return LocalVideoReason.CAPTURE_FAILURE
            }
            return LocalVideoReason.DEVICE_BUSY
        }
        return LocalVideoReason.MULTIPLE_FOREGROUND_APPS
    }

    /**
     * Updates the block list the same way in both modes, then applies it to the group slot's
     * player or to the P2P peer if one exists; an unknown peer is only recorded and takes effect
     * when it is created.
     */
    fun setRemoteVideoAllowed(peerId: String, enabled: Boolean) {
        val group = isGroup()
        val blocked = videoBlockedPeers
        if (group) {
            if (!enabled) {
                blocked.add(peerId)
            } else {
                blocked.remove(peerId)
            }
            val slot = groupSession?.peers?.get(peerId)
            if (slot != null) {
                slot.player?.setVideoEnabled(slot.room.room.isRemoteVideoAllowed(slot.config.userId))
                slot.refreshPlayer()
            }
        } else {
            if (!enabled) {
                blocked.add(peerId)
            } else {
                blocked.remove(peerId)
            }
            peers[peerId]?.setVideoEnabled(isRemoteVideoAllowed(peerId))
        }
    }
}
