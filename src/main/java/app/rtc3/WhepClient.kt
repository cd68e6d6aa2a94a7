/*
 * Plays a remote WebRTC stream over WHEP on Android. It resolves the play URL into an HTTP route
 * and posts the SDP offer, retrying within a recovery deadline. It then opens a session resource
 * from the answer's Location, attaches the remote tracks to a render target, watches inbound bytes
 * and reconnects with backoff. Every asynchronous step captures sessionToken and drops its work
 * once advanceSessionToken has moved it on. startPlayback tears down the previous session before
 * launching the play job. Failures go through reportState, then scheduleReconnect or a cleanup
 * method, and stop marks the client stopped before the full cleanup runs.
 */
package app.rtc3

import app.policy.ReconnectPolicy
import app.sdp.SdpSnapshot
import app.stats.PlaybackStatsReporter
import android.content.Context
import android.media.AudioDeviceInfo
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.audio2.AudioFocusController2
import app.audio2.ModeLease
import app.audio2.SessionRegistry2
import app.audio2.UsageCounter
import app.audio2.UserSession
import app.callback.FrameEventCallback
import proxy.ProxyConfig
import app.decode.DecodeRecoveryState
import app.callbacks.TaggedDispatcher
import render.RtcTarget
import render.SwitchableSink
import app.stream.buildPlayUrl
import app.stream.buildWhepUrls
import app.stream.withAuthToken
import app.support.SupportUtils
import app.util.HttpDateParser
import app.util.UriQueryUtils
import app.error.isAuthFailure
import app.error.mapErrorCode
import app.error.readUtf8Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.withContext
import org.webrtc.AudioTrack
import org.webrtc.EglBase
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.RtcError
import org.webrtc.RtpCapabilities
import org.webrtc.RtpTransceiver
import org.webrtc.SellyXorFrameCrypto
import org.webrtc.SessionDescription
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

/**
 * Built from the app context, the coroutine scope that runs its jobs, the render target and an
 * optional shared EGL context; creating it reports the Idle state.
 */
class WhepClient(
    context: Context,
    coroutineScope: CoroutineScope,
    renderTarget: RtcTarget,
    eglContext: EglBase.Context?,
) {

    var decoderOverride: VideoDecodeStrategy? = null
    var appliedDecoderMode: VideoDecodeStrategy? = null
    var decoderFallbackActive = false
    /**
     * Peer connection of the current session; cleanupPreviousSession, cleanup and
     * cleanupFailedAttempt each take it and null it under holderLock before releasing it, so one
     * caller gets a given holder.
     */
    @Volatile var pcHolder: PeerConnectionHolder? = null
    @Volatile var playJob: Job? = null
    @JvmField @Volatile var negotiationJob: Job? = null
    /**
     * Session resource opened from the WHEP Location; it is swapped and cleared only under
     * sessionStateLock, and a replaced value is closed after the lock is left.
     */
    @Volatile var activeSession: CancellableResource? = null
    @Volatile var audioDeviceModule: AudioDeviceModule? = null
    var mediaResource: ModeLease? = null
    @Volatile var audioFocus: AudioFocusController2? = null
    var closeableResource: AutoCloseable? = null
    @Volatile internal var watchdogHandler: UsageCounter? = null
    /**
     * Token returned by AudioRouteManager.activate, read and written under watchdogLock; non-null
     * means the route is active, so startWatchdog only updates it, and cleanup passes it to
     * AudioRouteManager.release.
     */
    @Volatile var watchdogToken: Long? = null
    var videoTrack: VideoTrack? = null
    var remoteAudioTrack: AudioTrack? = null
    var audioCallbackPair: Pair<SessionRegistry2, String>? = null
    internal var audioCallbackHandle: UserSession? = null
    var audioTrackId: String? = null
    var videoAttached = false
    @JvmField
    var retryTimer: RtcStatsCallback? = null
    var videoSinkAdapter: SwitchableSink? = null
    var renderPending = false
    var statsReporter: PlaybackStatsReporter? = null
    var localSdpSnapshot: SdpSnapshot? = null
    @JvmField
    var firstFrameDone = false
    var lastConfig: WhepConfig? = null
    @Volatile var sessionInfo: WhepSessionInfo? = null
    @JvmField
    var playUrl: String? = null
    @JvmField
    var playConfig: WhepConfig? = null
    @JvmField
    var reconnectJob: Job? = null
    /** [reconnectJob] as the network listener reads it. */
    fun getReconnectJob(): Job? = reconnectJob
    var remoteSdpSnapshot: SdpSnapshot? = null
    /**
     * Reconnects counted so far; scheduleReconnect compares reconnectAttempt + 1 with the
     * configured maximum, and stop, cleanup and a fresh startPlayback reset it to 0.
     */
    var reconnectAttempt: Int = 0
    var audioProbeSuppressed = false
    /**
     * Elapsed-realtime end of the reconnect window, 0 when none is open. scheduleReconnect opens a
     * 30 s window when no attempt limit is configured, and startResourceSession also caps its bind
     * deadline with it.
     */
    var reconnectDeadlineMs: Long = 0L
    @JvmField
    var statsJob: Job? = null
    @JvmField
    @Volatile var stopped = false
    var videoSource: com.pedro.encoder.input.video.c_2? = null
    var isReconnecting = false
    /**
     * True when the last answer dropped video although video was offered; the media watchdog then
     * counts only audio bytes.
     */
    @Volatile var videoRejected = false
    @Volatile var videoRejectLogged = false
    @Volatile var listenerRegistered = false
    var frameCryptoKey: String? = null
    @JvmField
    @Volatile var terminal = false
    var receiverCrypto: SellyXorFrameCrypto? = null
    @JvmField
    var backoffJob: Job? = null
    var senderCrypto: SellyXorFrameCrypto? = null
    var eglBase: EglBase? = null
    @Volatile var firstFrameListener: FirstFrameListener? = null
    var peerFactory: PeerConnectionFactory? = null

    val appContext: Context = context
    @JvmField
    val scope: CoroutineScope = coroutineScope
    val eglContext: EglBase.Context? = eglContext
    val mainHandler: Handler = Handler(Looper.getMainLooper())
    @Volatile var renderTargetField: RtcTarget = renderTarget
    @Volatile var eventBus: TaggedDispatcher? = null
    @Volatile var frameSink: ((Int, Int) -> Any?)? = null
    @JvmField
    @Volatile var statsProbe: (() -> Any?)? = null
    /** Set by the group call's remote player (ConnectionAction kind 1): announces the user as joined. */
    @Volatile var requestVideoAction: (() -> Any?)? = null
    val frameCallback = FrameEventCallback(this, 19)
    /** Last remote frame size; a change goes to [frameSink] through k_2 kind 4. */
    val resolutionTracker = ResolutionTracker(AtomicLong(-1L), com.pedro.library.base.k_2(this, 4))
    @JvmField
    var retryWindowMs = 2000L
    /**
     * Media kinds put in the offer; updateVideoNegotiation treats an answer without video as a
     * rejection only when this list is non-empty.
     */
    @Volatile var offeredMediaLines: List<String> = emptyList()
    val retryPolicy = ReconnectPolicy()
    val workerLazy: Lazy<Any?> = lazy(LazyValueSupplier(this, 2))
    @Volatile var decoderSelection = UUVideoDecoderInfo(VideoDecodeStrategy.AUTO, null, null, null)
    val recoveryState = DecodeRecoveryState(1)
    /**
     * Guards the take-and-null of pcHolder in the cleanup paths.
     */
    val holderLock = Any()
    /**
     * Holder closes in progress: releaseHolder increments it before closing, and
     * awaitPendingHolders polls it down to zero.
     */
    val activeHolders = AtomicInteger(0)
    /**
     * A scope of its own with a supervisor job, separate from scope; cleanup runs its resource
     * release here when there is no holder to close.
     */
    val ioScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val watchdogLock = Any()
    /**
     * Guards sessionToken changes together with audioTrackId, audioCallbackHandle and
     * activeSession, so a token check and the swap that follows cannot interleave with
     * advanceSessionToken.
     */
    val sessionStateLock = Any()
    @set:JvmName("assignVideoEnabled")
    @Volatile var videoEnabled = true
    @set:JvmName("assignRenderEnabled")
    @Volatile var renderEnabled = true
    @set:JvmName("assignAudioEnabled")
    @Volatile var audioEnabled = true
    @Volatile var remoteVolume = 1.0f
    val throttleMs = 200L
    val connectionLock = Any()
    /**
     * HTTP connection of the SDP exchange in flight, so cancelPendingRequests can disconnect it
     * from another thread.
     */
    val activeConnectionRef = AtomicReference<HttpURLConnection?>(null)
    @JvmField
    val sessionToken = AtomicLong(0L)
    /**
     * Cleared when reconnecting is given up (exhausted attempts, expired window, final subscribe
     * failure); the media watchdog returns once it is false, and a fresh startPlayback sets it
     * again.
     */
    var reconnectEnabled = true
    val networkListener = NetworkReconnectListener(this)

    /**
     * reportState posts to Main through scope, so the Idle state is delivered after construction
     * returns.
     */
    init {
        reportState(PlayerState.SCPlayerStateIdle, "WhepClient initialized", null)
    }

    /**
     * Swaps the render target. When frames go through the switchable sink adapter, the old
     * target's sink is removed from its sink list by identity and the adapter is retargeted, so
     * frames reach the new view without adding the track again; with no adapter only the field
     * changes.
     */
    fun setRenderTarget(target: RtcTarget) {
        val oldSink: VideoSink = renderTargetField.videoSink()
        renderTargetField = target
        val adapter = videoSinkAdapter
        if (adapter != null) {
            val newSink = target.videoSink()
            if (oldSink !== newSink) {
                adapter.sinks.removeAll { it === oldSink }
            }
            adapter.setTarget(newSink)
        }
    }

    /**
     * Moves AAC (MPEG4-GENERIC) codecs to the front of the audio transceiver's receive
     * preferences. Each missing prerequisite (no factory, no receiver capabilities, no AAC entry)
     * only logs and leaves the preferences as they were; a failed setCodecPreferences is logged,
     * not thrown.
     */
    fun applyAacCodecPreference(transceiver: RtpTransceiver?) {
        if (transceiver == null) return
        val factory = peerFactory
        if (factory == null) {
            WhipHelper.logInfo("WhepClient", "Skip WHEP audio codec preferences: PeerConnectionFactory not initialized")
            return
        }
        val codecs: List<RtpCapabilities.CodecCapability> =
            factory.getRtpReceiverCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO).codecs ?: emptyList()
        if (codecs.isEmpty()) {
            WhipHelper.logInfo("WhepClient", "Skip WHEP audio codec preferences: no receiver audio capabilities")
            return
        }
        val aacCodecs = codecs.filter { isAacCodec(it) }
        if (aacCodecs.isEmpty()) {
            WhipHelper.logInfo("WhepClient", "Skip WHEP AAC audio codec preference: no MPEG4-GENERIC/AAC capability found")
            return
        }
        // AAC first, then every other receiver codec in its original order
        val ordered = LinkedHashSet<RtpCapabilities.CodecCapability>()
        ordered.addAll(aacCodecs)
        ordered.addAll(codecs.filter { !isAacCodec(it) })
        // The LinkedHashSet keeps insertion order and drops a codec added twice; for example,
        // capabilities [opus, AAC, PCMU] give [AAC, opus, PCMU].
        val preferences = ordered.toList()
        val rtcError: RtcError = transceiver.setCodecPreferences(preferences)
        if (rtcError.isError) {
            val cause = rtcError.error()
            SupportUtils.logWithReason("Set WHEP AAC audio codec preference failed: ", cause?.message, "WhepClient")
            return
        }
        WhipHelper.logVerbose(
            "WhepClient",
            "Applied WHEP AAC audio codec preference: " + preferences.joinToString { codec -> codec.name }
        )
    }

    /**
     * Applies remoteVolume to the track as a double; a null track does nothing and a failing
     * setVolume is only logged.
     */
    fun applyRemoteVolume(track: AudioTrack?) {
        if (track != null) {
            val error = runCatching { track.setVolume(remoteVolume.toDouble()) }.exceptionOrNull()
            if (error != null) {
                SupportUtils.logWithReason("apply remote audio volume failed: ", error.message, "WhepClient")
            }
        }
    }

    /**
     * Both frame cryptors are disposed and the key cleared before parsing, so a bad or empty key
     * leaves decryption off rather than keeping an older key. Only a parse with no error and a
     * non-empty key sets frameCryptoKey.
     */
    fun setupFrameCrypto(config: WhepConfig) {
        receiverCrypto?.dispose()
        receiverCrypto = null
        senderCrypto?.dispose()
        senderCrypto = null
        frameCryptoKey = null
        val parsed = XorKeyParser.parseXorKey(config.xorKeyHex)
        val key = parsed.key
        if (parsed.error == null && key.length != 0) {
            frameCryptoKey = key
            WhipHelper.logVerbose("WhepClient", "XOR frame decryption enabled for WebRTC receivers")
        }
    }

    /**
     * Turns the play URL into the HTTP route for the SDP POST. With forceExactUrl the URL is used
     * as given, with an optional trimmed Host override. Otherwise a node is looked up through
     * ProxyConfig.address when that is set, and its WHEP URLs are built. If the lookup is skipped,
     * returns nothing or fails, the URL is converted locally, and a conversion error returns the
     * original URL.
     */
    suspend fun resolveHttpRoute(playUrl: String, config: WhepConfig): HttpRoute {
        if (config.forceExactUrl) {
            val hostOverride = config.hostHeader?.trim()?.takeIf { it.length > 0 }
            return HttpRoute(url = playUrl, hostHeader = hostOverride)
        }
        val rawQuery = runCatching { URI(playUrl).rawQuery }.getOrNull() ?: ""
        // Query parameters that are forwarded unchanged to the resolved WHEP URL
        val extraQuery = if (rawQuery.isBlank()) {
            ""
        } else {
            // Drops app, stream, token and vhost pairs and keeps the rest in order; for example,
            // app=live&token=t&k=v&x=1 gives k=v&x=1, which is appended to the resolved URL later.
            rawQuery.split("&").filter { part ->
                val key = part.substringBefore("=", "")
                !key.isBlank() && !setOf("app", "stream", "token", "vhost", "").contains(key)
            }.joinToString("&")
        }
        val authBaseUrl = ProxyConfig.address
        // The vhost query parameter is used first: its host when it holds a full URL, otherwise
        // the text before any '/', '?', '#' or ':', so Node.Example:8080/x gives node.example. It
        // falls back to the play URL's host, and blank results stay null.
        val vhostParam = queryParameter(playUrl, "vhost")
        var vhost: String? = null
        if (vhostParam != null) {
            val trimmed = vhostParam.trim().takeIf { it.length > 0 }
            if (trimmed != null) {
                val host = runCatching {
                    if (trimmed.contains("://", false)) {
                        URI(trimmed).host
                    } else {
                        trimmed.substringBefore('/').substringBefore('?').substringBefore('#').substringBefore(':')
                    }
                }.getOrNull()
                if (host != null) {
                    vhost = host.trim().lowercase(Locale.US).takeIf { it.length > 0 }
                }
            }
        }
        if (vhost == null) {
            val source = if (!playUrl.isBlank()) playUrl else null
            if (source != null) {
                val host = runCatching { URI(source).host }.getOrNull()
                if (host != null) {
                    vhost = host.trim().lowercase(Locale.US).takeIf { it.length > 0 }
                }
            }
        }
        val authToken = queryParameter(playUrl, "token")
        if (!authBaseUrl.isBlank()) {
            try {
                // The lookup runs on IO with the vhost and the token. A CancellationException is
                // rethrown, so cancelling the play job stops here; any other error is logged and
                // the local conversion below is used.
                val node: ResolvedNode? = withContext(
                    Dispatchers.IO,
                    ResolveNodeTask(appContext, authBaseUrl, QoeSignalMode.RTC, vhost, authToken)
                )
                if (node != null) {
                    val app = queryParameter(playUrl, "app") ?: pathSegment(0, playUrl) ?: config.appName
                    val stream = queryParameter(playUrl, "stream") ?: pathSegment(1, playUrl) ?: config.streamName
                    val built = buildWhepUrls(node.ip, vhost, app, stream, node.nodeSource)
                    return built.copy(
                        url = appendQuery(built.url, extraQuery),
                        publicUrl = appendQuery(built.publicUrl, extraQuery),
                    ).withAuthToken(
                        authToken,
                        vhost,
                        node.nodeSource,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SupportUtils.logWithReason("", e.message, "WhepClient")
            }
        }
        val result: HttpRoute
        try {
            val lower = playUrl.lowercase(Locale.ROOT)
            if (!lower.startsWith("http://", false) && !lower.startsWith("https://", false)) {
                if (!lower.startsWith("", false) && !lower.startsWith("", false)) {
                    return HttpRoute(playUrl)
                }
                val uri = URI(playUrl)
                val builder = StringBuilder()
                val host = uri.host
                builder.append(host ?: "")
                if (uri.port != -1) {
                    builder.append(":")
                    builder.append(uri.port)
                }
                val authority = builder.toString()
                val path = uri.path
                val segments = if (path != null) path.trim('/').split('/') else emptyList()
                val app = segments.getOrNull(0) ?: config.appName
                val stream = segments.getOrNull(1) ?: config.streamName
                val httpUrl = buildPlayUrl(authority, app, stream, "whep", MediaServerType.ZLMEDIAKIT)
                return HttpRoute(appendQuery(httpUrl, extraQuery))
            }
            val adjustedUrl = if (lower.contains("/whep", false)) playUrl else playUrl.replace("/live/", "/whep/", false)
            result = HttpRoute(adjustedUrl)
        } catch (e: Exception) {
            WhipHelper.logInfo("WhepClient", "WHEP URL \u672c\u5730\u8f6c\u6362\u5931\u8d25\uff0c\u4f7f\u7528\u539f\u59cb\u8f93\u5165: " + e.message)
            return HttpRoute(playUrl)
        }
        return result
    }

    /**
     * Closes the audio callback session only when the caller's token is current and, if a trackId
     * is given, it matches the registered one; a stale call does nothing. The handle is taken
     * under the lock and closed after it.
     */
    fun releaseAudioCallback(tokenForPeer: Long, trackId: String?) {
        val handleToClose: UserSession?
        synchronized(sessionStateLock) {
            if (sessionToken.get() != tokenForPeer) return
            if (trackId != null && audioTrackId != trackId) return
            audioTrackId = null
            handleToClose = audioCallbackHandle
            audioCallbackHandle = null
        }
        handleToClose?.close()
    }

    /**
     * Builds the Java audio device module on the application context, with AudioTrackCallback as
     * track-state callback; returns null and logs when building throws.
     */
    fun createAudioDeviceModule(): JavaAudioDeviceModule? {
        return try {
            JavaAudioDeviceModule.builder(appContext.applicationContext)
                .setAudioTrackStateCallback(AudioTrackCallback(this))
                .createAudioDeviceModule()
        } catch (e: Exception) {
            SupportUtils.logWithReason("createAudioDeviceModule failed: ", e.message, "WhepClient")
            null
        }
    }

    /**
     * Summarises the SDP's audio codecs in payload order for logging. Payload types are the
     * m=audio tokens after the third, and a=rtpmap lines map each one to the codec name before
     * '/'. For example, m=audio 9 UDP/TLS/RTP/SAVPF 111 0 with rtpmaps 111 opus/48000/2 and 0
     * PCMU/8000 gives opus > PCMU; a type without an rtpmap gives an empty entry.
     */
    fun describeAudioPayloads(sdp: String): String {
        val lines = sdpLines(sdp)
        val mLine = lines.firstOrNull { it.startsWith("m=audio", false) } ?: return "no audio m-line"
        val payloadTypes = mLine.split(" ").drop(3)
        if (payloadTypes.isEmpty()) return "empty audio payloads"
        val rtpmapByPayload = LinkedHashMap<String, String>()
        for (line in lines) {
            if (line.startsWith("a=rtpmap:", false)) {
                val parts = line.substringAfter("a=rtpmap:", line).split(" ")
                if (parts.size >= 2) {
                    val payloadType = parts[0].trim()
                    val codecSpec = parts[1]
                    rtpmapByPayload[payloadType] = codecSpec.substringBefore("/", codecSpec).trim()
                }
            }
        }
        return payloadTypes.joinToString(" > ") { payloadType ->
            rtpmapByPayload[payloadType].orEmpty()
        }
    }

    /**
     * With a hardware-only decode strategy (decoderOverride first, else the resolved one), the
     * failure becomes decoder error 8001; otherwise it is reported as a plain failure. Both paths
     * end in cleanup.
     */
    fun handleRemoteDescriptionFailure(config: WhepConfig, message: String) {
        if ((decoderOverride ?: resolveDecodeStrategy(config)) == VideoDecodeStrategy.HARDWARE_ONLY) {
            failWithDecoderError(8001, message)
            return
        }
        reportState(PlayerState.SCPlayerStateFailed, message, null)
        cleanup(null)
    }

    /**
     * Under hardware-only decoding, the decoder is blamed only when both SDPs parse and either no
     * video codec was offered or none of the offered ones appears in the answer: offer [H264, VP8]
     * with answer [AV1] gives 8001. Every other case reports SDP_SET_FAILED with WHEP negotiation
     * metadata.
     */
    fun handleSdpSetFailure(config: WhepConfig, message: String, offerSdp: String, answerSdp: String) {
        if ((decoderOverride ?: resolveDecodeStrategy(config)) == VideoDecodeStrategy.HARDWARE_ONLY) {
            val offered = SdpCodecParser.parseVideoCodecs(offerSdp)
            if (offered != null) {
                val answered = SdpCodecParser.parseVideoCodecs(answerSdp)
                if (answered != null) {
                    // No offered video codec survived negotiation: hardware decoding cannot start
                    if (offered.isEmpty() || offered.none { answered.contains(it) }) {
                        failWithDecoderError(8001, message)
                        return
                    }
                }
            }
        }
        reportState(
            PlayerState.SCPlayerStateFailed,
            message,
            mapOf(
                "protocol" to "whep",
                "error_code" to "player_failed",
                "phase" to "WHEP_NEGOTIATION",
                "classification_source" to "WEBRTC_SDP",
                "transport_detail_code" to "SDP_SET_FAILED",
            )
        )
        cleanup(null)
    }

    /**
     * Activates the audio route through AudioRouteManager once and keeps the token; later calls
     * only update the default on that token. watchdogLock keeps two concurrent calls from
     * activating twice.
     */
    fun startWatchdog() {
        synchronized(watchdogLock) {
            val previousToken = watchdogToken
            if (previousToken == null) {
                watchdogToken = AudioRouteManager.activate(
                    appContext, "WhepClient", "WHEP", true, 10, null, watchdogHandler, { LazyValueSupplier(this, 0)() as AudioDeviceInfo? }
                )
            } else {
                AudioRouteManager.updateDefault(true, previousToken)
            }
        }
    }

    /**
     * Reports a fatal, non-recoverable credential failure, then stops without a StoppedOrEnded
     * state, so Failed is the last state reported. terminal is set first, so no reconnect starts.
     */
    fun failAuthRefreshRequired() {
        terminal = true
        reportState(
            PlayerState.SCPlayerStateFailed,
            "auth_refresh_required",
            mapOf(
                "protocol" to "whep",
                "error_code" to "auth_refresh_required",
                "phase" to "RECONNECT_PREFLIGHT",
                "recoverable" to false,
                "classification_source" to "SDK_CREDENTIAL_PROVIDER",
                "transport_detail_code" to "CREDENTIAL_UNAVAILABLE",
                "fatal" to true,
            )
        )
        stop(false, "auth_refresh_required", null)
    }

    /**
     * Failures that isAuthFailure accepts, with a positive persistentReconnectMaxAttempts, are
     * retried. Below the limit the attempt is torn down and a reconnect is scheduled; with limit
     * 3, reconnectAttempt 2 reconnects and 3 fails for good. That final path sets terminal, turns
     * off reconnecting and reports a fatal Failed state that carries reconnect_attempt. Other
     * failures are reported as given, marking the client terminal only when fatal, and cleaned up.
     */
    fun handleSubscribeFailure(tokenForPeer: Long, config: WhepConfig, failure: Failure, failureMeta: Map<String, Any?>) {
        val retryable = isAuthFailure(failure.fatal, failure.httpStatus, failure.errorCode, true)
        val maxAttempts = config.persistentReconnectMaxAttempts
        if (maxAttempts > 0 && retryable) {
            val attempt = reconnectAttempt
            if (maxAttempts > 0 && attempt < maxAttempts) {
                cleanupFailedAttempt(tokenForPeer)
                scheduleReconnect("group remote subscribe " + failure.errorCode, false)
                return
            }
            terminal = true
            reconnectEnabled = false
            cancelBackoff()
            val finalExtras = LinkedHashMap<String, Any?>(failureMeta)
            finalExtras["recoverable"] = false
            finalExtras["fatal"] = true
            finalExtras["reconnect_attempt"] = reconnectAttempt
            reportState(PlayerState.SCPlayerStateFailed, failure.detail, finalExtras)
            cleanup(null)
            return
        }
        if (failure.fatal) {
            terminal = true
        }
        reportState(PlayerState.SCPlayerStateFailed, failure.detail, failureMeta)
        cleanup(null)
    }

    /**
     * Records whether the answer kept video. Any value other than VIDEO_ONLY or AUDIO_VIDEO counts
     * as a rejection when video was offered; it is logged once per playback, because startPlayback
     * clears videoRejectLogged. An accepted value clears videoRejected.
     */
    fun updateVideoNegotiation(negotiated: SevenFieldRecord) {
        if (negotiated != SevenFieldRecord.VIDEO_ONLY && negotiated != SevenFieldRecord.AUDIO_VIDEO) {
            if (offeredMediaLines.isNotEmpty()) {
                videoRejected = true
                if (!videoRejectLogged) {
                    videoRejectLogged = true
                    val offered = offeredMediaLines.joinToString("/")
                    val config = lastConfig
                    WhipHelper.logInfo(
                        "WhepClient",
                        "WHEP answer \u672a\u5305\u542b\u89c6\u9891 m-line: video_negotiation=rejected, offered=" +
                            offered + ", strategy=" + config?.videoDecodeStrategy.toString() + ""
                    )
                }
            }
            return
        }
        videoRejected = false
    }

    /**
     * Sums bytesReceived over inbound-rtp stats of the selected kinds, reading the kind from kind
     * or mediaType. Returns null when there is no report or no stat matched; for example, video
     * 1000 and audio 300 bytes give label VA and total 1300.
     */
    suspend fun sampleInboundBytes(
        holder: PeerConnectionHolder,
        includeVideo: Boolean,
        includeAudio: Boolean,
    ): InboundBytesSample? {
        val report: RTCStatsReport = readStats(holder) ?: return null
        var found = false
        var videoBytes = 0L
        var audioBytes = 0L
        for (stats in report.statsMap.values) {
            if (stats.type == "inbound-rtp") {
                val members = stats.members
                val kind = members["kind"] as? String ?: members["mediaType"] as? String
                if (kind == "video" && includeVideo) {
                    val bytes = members["bytesReceived"] as? Number
                    videoBytes += bytes?.toLong() ?: 0L
                } else {
                    if (kind != "audio" || !includeAudio) {
                        continue
                    }
                    val bytes = members["bytesReceived"] as? Number
                    audioBytes += bytes?.toLong() ?: 0L
                }
                found = true
            }
        }
        if (found) {
            val label = StringBuilder()
            if (includeVideo) {
                label.append('V')
            }
            if (includeAudio) {
                label.append('A')
            }
            return InboundBytesSample(label.toString(), videoBytes + audioBytes, videoBytes, audioBytes)
        }
        return null
    }

    /**
     * Media watchdog of a connected session (WhepPlayJob.startWhenReady): samples the inbound
     * byte counters of [holder] every second and asks for a reconnect once they have not grown for
     * MEDIA_STALL_TIMEOUT_MS. Ends when the session, the published holder or its generation
     * changes, or when reconnecting is turned off.
     */
    suspend fun acquireWatchdogFor(holder: PeerConnectionHolder, sessionId: Long, generation: Int) {
        // Starting at -1 makes the first sample count as progress even at 0 bytes. If the total
        // sticks at 5000 from t=2 s, the reconnect comes at the first sample with now -
        // lastProgressMs >= 8000, about t=10 s.
        var lastTotal = -1L
        var lastProgressMs = SystemClock.elapsedRealtime()
        while (true) {
            delay(1000L)
            // The holder's identity hash is the generation captured at start, so a new session
            // token, a replaced holder or a different holder ends the loop.
            if (sessionToken.get() != sessionId || pcHolder !== holder || System.identityHashCode(holder) != generation) return
            if (!reconnectEnabled || stopped || terminal) return
            val includeVideo = videoEnabled && !videoRejected
            val includeAudio = audioEnabled
            if (!includeVideo && !includeAudio) {
                // Nothing is expected while both media are off.
                lastProgressMs = SystemClock.elapsedRealtime()
                continue
            }
            // A failed or missing sample skips the tick without moving lastProgressMs, so stats
            // that stop answering count toward the stall.
            val sample = runCatching { sampleInboundBytes(holder, includeVideo, includeAudio) }.getOrNull() ?: continue
            val now = SystemClock.elapsedRealtime()
            if (sample.totalBytes > lastTotal) {
                lastTotal = sample.totalBytes
                lastProgressMs = now
            } else if (now - lastProgressMs >= MEDIA_STALL_TIMEOUT_MS) {
                // Checked again just before acting, so a session replaced during sampling does not
                // get a reconnect.
                if (sessionToken.get() != sessionId) return
                WhipHelper.logWarn("WhepClient", "No inbound media (${sample.label}) for ${now - lastProgressMs} ms [session=$sessionId], reconnecting")
                scheduleReconnect("media stalled", false)
                return
            }
        }
    }

    /**
     * Returns bytesReceived of the first audio inbound-rtp stat that carries a number, or null
     * when there is no report or no such stat; unlike sampleInboundBytes it does not sum several
     * audio streams.
     */
    suspend fun readAudioBytesReceived(holder: PeerConnectionHolder): Long? {
        val report: RTCStatsReport = readStats(holder) ?: return null
        var bytesReceived: Long? = null
        for (stats in report.statsMap.values) {
            if (stats.type != "inbound-rtp") {
                continue
            }
            val members = stats.members
            val kind = members["kind"] as? String ?: members["mediaType"] as? String
            if (kind != "audio") {
                continue
            }
            val bytes = members["bytesReceived"] as? Number
            bytesReceived = bytes?.toLong()
            if (bytesReceived != null) {
                break
            }
        }
        return bytesReceived
    }

    /**
     * Opens the per-track audio callback session for the current token. A stale token, a track
     * already registered, a missing callback pair or no peer connection returns without change.
     * The check and the registration share sessionStateLock with advanceSessionToken, so a token
     * advance cannot slip between them.
     */
    fun registerAudioCallback(tokenForPeer: Long, track: AudioTrack) {
        val trackId = track.id()
        synchronized(sessionStateLock) {
            if (sessionToken.get() != tokenForPeer || audioTrackId == trackId) return
            val callbackPair = audioCallbackPair ?: return
            val holder = pcHolder ?: return
            audioTrackId = trackId
            audioCallbackHandle = callbackPair.first.openSession(
                callbackPair.second,
                com.pedro.library.base.h_2(21, holder, track)
            )
        }
    }

    /**
     * Runs attemptSdpExchange until it returns a WhipAnswer or a failure that isAuthFailure
     * rejects, or until retries run out; noRetry allows one exchange. With retryCount 2, up to
     * three exchanges run with retryDelayMs between them. Under a recovery deadline, a retry is
     * dropped when the time left does not exceed retryDelayMs, and an expired deadline returns the
     * last failure or a connect_timeout failure.
     */
    suspend fun sendSdp(
        mediaConfig: HttpRoute,
        offer: SessionDescription?,
        config: WhepConfig,
        requestStartedSec: Long?,
        recoveryDeadlineAtElapsedMs: Long?,
        noRetry: Boolean,
        requireRealtimeMedia: Boolean,
    ): AbstractHandle {
        val maxRetries = if (noRetry) 0 else config.retryCount
        var attempt = 0
        var lastFailure: Failure? = null
        while (attempt <= maxRetries) {
            if (recoveryDeadlineAtElapsedMs != null && SystemClock.elapsedRealtime() >= recoveryDeadlineAtElapsedMs) {
                return lastFailure ?: Failure(
                    errorCode = "connect_timeout",
                    detail = "WHEP\u6062\u590d\u9884\u7b97\u5df2\u8017\u5c3d",
                    classificationSource = "SDK_RECOVERY_DEADLINE",
                    transportDetailCode = "TIMEOUT",
                )
            }
            val result = attemptSdpExchange(mediaConfig, offer, config, requestStartedSec, recoveryDeadlineAtElapsedMs)
            val failure = when (result) {
                is WhipAnswer -> return result
                is Failure -> result
                else -> throw NoWhenBranchMatchedException()
            }
            lastFailure = failure
            if (!isAuthFailure(failure.fatal, failure.httpStatus, failure.errorCode, requireRealtimeMedia)) {
                return result
            }
            // Once attempt passes maxRetries, the while check ends the loop and lastFailure is
            // returned without another delay.
            if (++attempt > maxRetries) {
                continue
            }
            val remainingMs: Long? = if (recoveryDeadlineAtElapsedMs != null) {
                val remaining = recoveryDeadlineAtElapsedMs - SystemClock.elapsedRealtime()
                if (remaining < 0L) 0L else remaining
            } else {
                null
            }
            if (remainingMs != null && remainingMs <= config.retryDelayMs) {
                break
            }
            val retryDelayMs = config.retryDelayMs
            WhipHelper.logInfo(
                "WhepClient",
                "WHEP sendSdp transient failure, retry $attempt/$maxRetries after $retryDelayMs" + ""
            )
            delay(config.retryDelayMs)
        }
        return lastFailure ?: Failure(
            errorCode = "whep_network_error",
            detail = "WHEP\u670d\u52a1\u5668\u54cd\u5e94\u4e3a\u7a7a\u6216\u8d85\u65f6",
        )
    }

    /**
     * Opens the WHEP session resource named by the answer's Location and starts binding it in the
     * background. Location is resolved against the route URL. It must keep the scheme, carry no
     * user info or fragment, and point at the media authority, the Host header or the public URL's
     * authority; otherwise IllegalArgumentException is thrown.
     */
    @Throws(UnsupportedEncodingException::class, URISyntaxException::class)
    fun startResourceSession(
        tokenForPeer: Long,
        mediaConfig: HttpRoute,
        location: String?,
        config: WhepConfig,
        recoveryDeadlineAtElapsedMs: Long?,
    ) {
        val hostHeader = mediaConfig.hostHeader
        if (location == null || location.isBlank()) {
            throw IllegalArgumentException("WHEP session response requires Location")
        }
        val baseUri = URI(mediaConfig.url)
        val locationUri = baseUri.resolve(location)
        if (locationUri.scheme != baseUri.scheme || locationUri.userInfo != null || locationUri.fragment != null) {
            throw IllegalArgumentException("invalid WHEP resource")
        }
        val sameMediaOrigin = locationUri.rawAuthority.equals(baseUri.rawAuthority, ignoreCase = true)
        val sameHostHeader = locationUri.rawAuthority.equals(hostHeader, ignoreCase = true)
        val sameApiOrigin = sameHostHeader ||
            locationUri.rawAuthority.equals(URI(mediaConfig.publicUrl).rawAuthority, ignoreCase = true)
        if (!sameMediaOrigin && !sameApiOrigin) {
            throw IllegalArgumentException("WHEP resource changed origin")
        }
        val rawQuery = locationUri.rawQuery
        val querySuffix = if (rawQuery == null) "" else "?$rawQuery"
        // The request always goes to the route's scheme and authority; only the path and query
        // come from Location.
        val resourceUri = URI(
            baseUri.scheme + "://" + baseUri.rawAuthority + (locationUri.rawPath ?: "") + querySuffix
        )
        // The stream is the route URL's last path segment with '+' removed, then URL-decoded; a
        // blank result throws.
        val basePath = baseUri.rawPath
        val stream = URLDecoder.decode(
            basePath.substringAfterLast('/', basePath).replace("+", "", false),
            "UTF-8"
        )
        if (stream.isBlank()) {
            throw IllegalArgumentException("WHEP stream is missing")
        }
        // Query parts go to withQuery in this order: kept route pairs such as token, then slot=0
        // and the stream, then Location pairs other than slot, stream and token. For example,
        // route ...?token=t for stream cam%201 and Location /res/9?x=1 give token=t, slot=0,
        // stream=cam%201, x=1.
        val preservedQuery = UriQueryUtils.queryParts(baseUri).filter { part ->
            val keys = setOf("", "token")
            keys.contains(URLDecoder.decode(part.substringBefore('=', part), "UTF-8"))
        }
        val resourceQuery = UriQueryUtils.queryParts(resourceUri).filter { part ->
            val keys = setOf("slot", "stream", "", "token")
            !keys.contains(URLDecoder.decode(part.substringBefore('=', part), "UTF-8"))
        }
        val encodedStream = URLEncoder.encode(stream, "UTF-8")
        val sessionParams = listOf("slot=0", "stream=" + encodedStream.replace("+", "%20", false))
        val sessionUrl = UriQueryUtils.withQuery(resourceUri, preservedQuery + (sessionParams + resourceQuery))
        val request = Request2(sessionUrl, hostHeader)
        val handle = ConnectionHandle(request)
        val session = CancellableResource(tokenForPeer, handle)
        // The session is installed only while the token is still current; otherwise it is closed
        // and the active one stays. The previous session is closed outside the lock.
        val previous = synchronized(sessionStateLock) {
            if (sessionToken.get() != tokenForPeer) {
                session.close()
                return
            }
            val prev = activeSession
            activeSession = session
            prev
        }
        previous?.close()
        // Binding gets at most 15 s, less when the reconnect window ends sooner: with 6 s left in
        // the window, the deadline is now + 6 s.
        val fixedDeadlineMs = SystemClock.elapsedRealtime() + 15000L
        val windowDeadlineMs = reconnectDeadlineMs.takeIf { it > 0L }
        val deadlineMs = Math.min(fixedDeadlineMs, windowDeadlineMs ?: Long.MAX_VALUE)
        session.pendingCall = scope.launch(
            Dispatchers.IO,
            block = WhepBindWithRetry(deadlineMs, config, session, this, tokenForPeer, recoveryDeadlineAtElapsedMs)
        )
        // If a token advance or another session replaced this one while the bind was launching, it
        // is closed here so it cannot outlive its session.
        if (activeSession === session && sessionToken.get() == tokenForPeer) {
            return
        }
        session.close()
    }

    /**
     * Tears down the previous attempt before a new play. It advances the token, cancels the HTTP
     * exchange, jobs, retry timer, backoff and first-frame listener, detaches video and releases
     * the peer connection. The factory, audio device module, EGL, crypto and network listener are
     * kept, and errors are logged rather than thrown.
     */
    fun cleanupPreviousSession() {
        try {
            advanceSessionToken("cleanupPreviousSession")
            cancelPendingRequests()
            cancelReconnect()
            val timer = retryTimer
            if (timer != null) {
                (timer.pending as? Job)?.cancel(null)
                timer.pending = null
            }
            retryTimer = null
            cancelBackoff()
            clearFirstFrameListener()
            val oldVideoTrack = videoTrack
            val oldVideoSink = videoSinkAdapter
            val wasVideoAttached = videoAttached
            videoAttached = false
            videoTrack = null
            remoteAudioTrack?.setEnabled(false)
            remoteAudioTrack = null
            videoSinkAdapter = null
            isReconnecting = false
            removeVideoSinkOnMain(
                oldVideoTrack, oldVideoSink, wasVideoAttached,
                "Previous video track removed from renderer",
                "Error removing previous video sink",
            )
            val previousHolder = synchronized(holderLock) {
                val holder = pcHolder
                pcHolder = null
                holder
            }
            if (previousHolder != null) {
                releaseHolder(previousHolder, null)
            }
        } catch (cancel: CancellationException) {
            WhipHelper.logVerbose("WhepClient", "cleanupPreviousSession cancelled (scope released)")
        } catch (e: Exception) {
            WhipHelper.logWarnWithThrowable("WhepClient", "Error in cleanupPreviousSession", e)
        }
    }

    /**
     * Removes the remote video from the renderer: through the adapter when one exists, which is
     * then cleared and dropped, or else straight from the render target's sink. The first-frame
     * listener is cleared first because it sits on the adapter.
     */
    fun detachVideoTrack() {
        try {
            clearFirstFrameListener()
            val sinkAdapter = videoSinkAdapter
            if (sinkAdapter != null) {
                videoTrack?.removeSink(sinkAdapter)
                sinkAdapter.setTarget(null)
                videoSinkAdapter = null
            } else {
                videoTrack?.removeSink(renderTargetField.videoSink())
            }
            videoAttached = false
            WhipHelper.logVerbose("WhepClient", "Remote video track detached from SurfaceViewRenderer")
        } catch (e: Exception) {
            WhipHelper.logWarnWithThrowable("WhepClient", "Error detaching video track from renderer", e)
        }
    }

    /**
     * Does nothing unless video was attached and a track exists. On the main thread the removal
     * runs at once; elsewhere it is posted and the caller waits up to 500 ms, then only logs the
     * timeout and goes on.
     */
    fun removeVideoSinkOnMain(
        renderer: VideoTrack?,
        sinkAdapter: SwitchableSink?,
        wasAttached: Boolean,
        successLog: String,
        errorLog: String,
    ) {
        if (wasAttached && renderer != null) {
            val task = com.google.firebase.firestore.core.d_2(sinkAdapter, renderer, this, successLog, errorLog, 8)
            if (Looper.myLooper() == Looper.getMainLooper()) {
                task.run()
                return
            }
            // Wait briefly so the sink is gone before the track is released
            val done = CountDownLatch(1)
            mainHandler.post {
                try {
                    task.run()
                } finally {
                    done.countDown()
                }
            }
            if (!done.await(500L, TimeUnit.MILLISECONDS)) {
                WhipHelper.logInfo("WhepClient", "$errorLog timeout waiting for main-thread detach")
            }
        }
    }

    /**
     * A Failed state gets a random failure_id unless extras already hold failureId or failure_id,
     * and a null map becomes one holding only failure_id. Delivery is posted to Main through
     * scope, so it runs after the caller returns.
     */
    fun reportState(state: PlayerState, message: String, extras: Map<String, Any?>?) {
        var finalExtras = extras
        if (state == PlayerState.SCPlayerStateFailed &&
            (finalExtras?.get("failureId") == null && finalExtras?.get("failure_id") == null)
        ) {
            val mutable = LinkedHashMap<String, Any?>(finalExtras ?: emptyMap())
            mutable["failure_id"] = UUID.randomUUID().toString()
            finalExtras = mutable
        }
        scope.launch(Dispatchers.Main) { CopyUriCoroutine(message).dispatchPlayerExtras(this@WhepClient, state, finalExtras ?: emptyMap()) }
    }

    /**
     * Starts or restarts playback, stopping early on a credential error. A fresh start also clears
     * terminal and re-enables reconnecting. It resets the decoder selection, decode recovery
     * state, last resolution, attempt count and reconnect window. A reconnect keeps these and sets
     * isReconnecting. The previous session is torn down before the new token is taken.
     */
    fun startPlayback(playUrl: String, config: WhepConfig, isReconnect: Boolean) {
        if (handleCredentialError(config)) return
        stopped = false
        if (!isReconnect) {
            terminal = false
            reconnectEnabled = true
            decoderSelection = UUVideoDecoderInfo(config.videoDecodeStrategy, null, null, null)
            val state = recoveryState
            state.decoderErrorCode = null
            state.failureCount = 0
            state.escalated = false
            resolutionTracker.lastSize.set(-1L)
        }
        this.playUrl = playUrl
        this.playConfig = config
        cancelReconnect()
        if (!isReconnect) {
            reconnectAttempt = 0
            reconnectDeadlineMs = 0L
        }
        statsJob?.cancel(null)
        statsJob = null
        cancelBackoff()
        cleanupPreviousSession()
        firstFrameDone = false
        audioProbeSuppressed = false
        synchronized(connectionLock) {}
        videoRejected = false
        videoRejectLogged = false
        if (isReconnect) {
            isReconnecting = true
        }
        // Taken after cleanupPreviousSession, which also advanced the token, so callbacks of the
        // previous session already see a stale token; the play job carries this value.
        val sessionId = advanceSessionToken("play")
        val playbackStartedElapsedMs = SystemClock.elapsedRealtime()
        playJob = scope.launch(Dispatchers.IO) {
            WhepPlayJob(this@WhepClient, playUrl, config, sessionId, isReconnect, playbackStartedElapsedMs).run()
        }
    }

    /**
     * Ends playback with a fatal decoder error: code 8001 is tagged DECODER_INITIALIZATION and any
     * other code DECODER_RUNTIME. terminal is set before reporting, so no reconnect follows the
     * cleanup.
     */
    fun failWithDecoderError(code: Int, message: String) {
        terminal = true
        reportState(
            PlayerState.SCPlayerStateFailed,
            message,
            mapOf(
                "protocol" to "whep",
                "error_code" to code.toString(),
                "phase" to if (code == 8001) "DECODER_INITIALIZATION" else "DECODER_RUNTIME",
                "recoverable" to false,
                "classification_source" to "WEBRTC_DECODER",
                "fatal" to true,
            )
        )
        cleanup(null)
    }

    /**
     * Starts a new session generation and returns it. Under sessionStateLock the token is
     * incremented, and the audio callback and active session are detached; they are closed after
     * the lock is left.
     */
    fun advanceSessionToken(reason: String): Long {
        val sessionId: Long
        val oldHandle: UserSession?
        val oldSession: CancellableResource?
        synchronized(sessionStateLock) {
            sessionId = sessionToken.incrementAndGet()
            audioTrackId = null
            oldHandle = audioCallbackHandle
            audioCallbackHandle = null
            oldSession = activeSession
            activeSession = null
        }
        oldHandle?.close()
        oldSession?.close()
        WhipHelper.logVerbose("WhepClient", "WHEP session token advanced by $reason [session=$sessionId]")
        return sessionId
    }

    /**
     * Reconnect metadata for Failed reports. window_remaining_ms appears only when no attempt
     * limit is configured. It is the time left until reconnectDeadlineMs, floored at 0, or the
     * full 30000 when no window is open yet.
     */
    fun buildReconnectStats(): Map<String, Any?> = buildMap {
        put("protocol", "whep")
        put("reconnect_attempt", reconnectAttempt)
        put("network_available", NetworkStateManager.getInstance().hasUsableNetwork())
        put("is_reconnecting", true)
        val config = playConfig
        var maxAttempts = 0
        if (config != null) {
            val configured = config.persistentReconnectMaxAttempts
            if (configured >= 0) {
                maxAttempts = configured
            }
        }
        if (maxAttempts <= 0) {
            val deadline = reconnectDeadlineMs
            var remaining = 0L
            if (deadline > 0L) {
                val diff = deadline - SystemClock.elapsedRealtime()
                if (diff >= 0L) {
                    remaining = diff
                }
            } else {
                remaining = 30000L
            }
            put("window_remaining_ms", remaining)
        }
    }

    /**
     * Returns false when the XOR key parses without error. Otherwise it clears the previous
     * session, disposes crypto and drops the network listener, play URL and config. It then marks
     * the client terminal and reports Failed with the parse reason, returning true so
     * startPlayback goes no further.
     */
    fun handleCredentialError(config: WhepConfig): Boolean {
        val credError = XorKeyParser.parseXorKey(config.xorKeyHex).error ?: return false
        cleanupPreviousSession()
        receiverCrypto?.dispose()
        receiverCrypto = null
        senderCrypto?.dispose()
        senderCrypto = null
        frameCryptoKey = null
        unregisterNetworkListener()
        playUrl = null
        playConfig = null
        terminal = true
        reportState(PlayerState.SCPlayerStateFailed, credError.reason, mapOf("protocol" to "whep"))
        return true
    }

    /**
     * The holder is counted as pending before close, so awaitPendingHolders sees it. close
     * returning false means the holder was already being released, so the count is taken back.
     */
    fun releaseHolder(holder: PeerConnectionHolder, afterRelease: com.pedro.library.base.h_2?) {
        val pending = activeHolders
        pending.incrementAndGet()
        if (!holder.close(com.pedro.library.base.h_2(23, this, afterRelease))) {
            pending.decrementAndGet()
            WhipHelper.logVerbose("WhepClient", "releaseHolderTracked: duplicate release ignored (epoch=${holder.epoch})")
        }
    }

    /**
     * Clears the adapter's pending callback only if it still holds this client's listener, so a
     * different listener installed since stays. The loop retries compareAndSet while the reference
     * still holds the listener.
     */
    fun clearFirstFrameListener() {
        val listener = firstFrameListener
        if (listener != null) {
            val adapter = videoSinkAdapter
            if (adapter != null) {
                val ref = adapter.pendingCallback
                while (!ref.compareAndSet(listener, null) && ref.get() === listener) {
                }
            }
            firstFrameListener = null
        }
    }

    /**
     * Schedules a reconnect job unless the client is stopped or terminal or a job is already
     * pending. It opens a 30 s window when no attempt limit is configured. It fails when the
     * window is gone, the attempt limit is passed or 1000 attempts are reached; otherwise it
     * launches ReconnectJob after a backoff delay.
     */
    fun scheduleReconnect(reason: String, immediate: Boolean) {
        if (!stopped && !terminal && reconnectJob == null) {
            val config = playConfig
            var maxAttempts = 0
            if (config != null) {
                val configured = config.persistentReconnectMaxAttempts
                if (configured >= 0) {
                    maxAttempts = configured
                }
            }
            if (reconnectDeadlineMs == 0L && maxAttempts <= 0) {
                reconnectDeadlineMs = SystemClock.elapsedRealtime() + 30000L
            }
            val deadline = reconnectDeadlineMs
            val remainingMs: Long? = if (deadline > 0L) {
                val remaining = deadline - SystemClock.elapsedRealtime()
                if (remaining < 0L) 0L else remaining
            } else {
                null
            }
            // An expired window ends playback with a Failed state and stop; the attempt-limit case
            // below uses cleanup instead.
            if (remainingMs != null && remainingMs <= 0L) {
                terminal = true
                reconnectEnabled = false
                cancelBackoff()
                reportState(PlayerState.SCPlayerStateFailed, "reconnect timeout", buildReconnectStats())
                stop(false, "reconnect timeout", null)
                return
            }
            val nextAttempt = reconnectAttempt + 1
            if (maxAttempts > 0 && nextAttempt > maxAttempts) {
                WhipHelper.logWarn("WhepClient", "WHEP group recovery exhausted after $maxAttempts attempts")
                terminal = true
                reconnectEnabled = false
                cancelBackoff()
                reportState(
                    PlayerState.SCPlayerStateFailed,
                    "reconnect attempts exhausted",
                    buildReconnectStats() + mapOf(
                        "error_code" to "reconnect_exhausted",
                        "recoverable" to false,
                        "fatal" to true,
                    )
                )
                cleanup(null)
                return
            }
            if (nextAttempt >= 1000) {
                WhipHelper.logWarn("WhepClient", "\u26a0\ufe0f WHEP \u8fbe\u5230 SAFETY_CAP=1000, \u5f3a\u5236 Failed")
                terminal = true
                reportState(PlayerState.SCPlayerStateFailed, "internal_safety_cap", buildReconnectStats())
                stop(false, "internal_safety_cap", null)
                return
            }
            var delayMs: Long
            if (immediate) {
                delayMs = 0L
            } else {
                // Exponential base clamped to 1..4 s with +/-200 ms jitter
                val base = (Math.pow(2.0, ((if (nextAttempt < 1) 1 else nextAttempt) - 1).toDouble()) / 10.0 + 2.0) * 1000.0
                // For example, attempt 1 gives a base of 2100 ms, attempt 3 gives 2400, attempt 5
                // gives 3600 and attempt 6 gives 5200, clamped to 4000. The jitter then moves it
                // by up to 200 ms either way.
                delayMs = 1000L
                val clamped = base.coerceIn(1000.0, 4000.0)
                val jittered = ((Math.random() - 0.5) * 400.0 + clamped).toLong()
                if (jittered >= 1000L) {
                    delayMs = jittered
                }
            }
            if (delayMs == 0L) {
                delayMs = 0L
            } else if (remainingMs != null && delayMs >= remainingMs) {
                val half = remainingMs / 2
                delayMs = if (half < 500L) 500L else half
            }
            val job = scope.launch(Dispatchers.IO) {
                ReconnectJob(this@WhepClient, remainingMs, nextAttempt, reason, delayMs).execute()
            }
            // Clears reconnectJob only if it still points at this job, so a completed job cannot
            // erase a newer one.
            job.invokeOnCompletion {
                if (reconnectJob === job) reconnectJob = null
            }
            reconnectJob = job
        }
    }

    /**
     * Makes one blocking POST of the offer. The connection is published in activeConnectionRef for
     * cancellation, and each timeout is capped by the time left before the recovery deadline.
     * Statuses other than 200 and 201 are classified into a Failure, and exceptions map to
     * timeout, connect, DNS or generic network failures.
     */
    fun attemptSdpExchange(
        mediaConfig: HttpRoute,
        offer: SessionDescription?,
        config: WhepConfig,
        requestStartedSec: Long?,
        recoveryDeadlineAtElapsedMs: Long?,
    ): AbstractHandle {
        val connectionRef = activeConnectionRef
        var connection: HttpURLConnection? = null
        try {
            val displayUrl = mediaConfig.displayUrl()
            var hostHeader = mediaConfig.hostHeader
            val connectUrl = mediaConfig.url
            WhipHelper.logVerbose(
                "WhepClient",
                "Sending SDP to WHEP server: " + displayUrl + " (connect=" + connectUrl.substringBefore('?') +
                    ", host=" + (hostHeader ?: "") + ")"
            )
            val conn = URL(connectUrl).openConnection() as HttpURLConnection
            connection = conn
            // Disconnects any earlier connection still in flight, so only the newest exchange
            // holds the shared reference.
            val previous = connectionRef.getAndSet(conn)
            if (previous != null && previous !== conn) {
                previous.disconnect()
            }
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/sdp")
            conn.setRequestProperty("Accept", "application/sdp")
            conn.setRequestProperty("User-Agent", "Android-WHEP-Client/1.0")
            if (hostHeader != null) {
                if (hostHeader.isBlank()) {
                    hostHeader = null
                }
                if (hostHeader != null) {
                    conn.setRequestProperty("Host", hostHeader)
                }
            }
            conn.setRequestProperty("Connection", "close")
            conn.doOutput = true
            conn.doInput = true
            conn.useCaches = false
            val connectRemaining: Long? = if (recoveryDeadlineAtElapsedMs != null) {
                (recoveryDeadlineAtElapsedMs - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
            } else {
                null
            }
            if (connectRemaining != null && connectRemaining <= 0L) {
                throw SocketTimeoutException("WHEP recovery deadline exhausted before connect")
            }
            // The connect timeout is the smaller of the config value and the time left, at least 1
            // ms: 5000 ms configured with 1200 ms left gives 1200.
            conn.connectTimeout = if (connectRemaining != null) {
                val limit = config.connectTimeoutMs.toLong()
                (if (connectRemaining > limit) limit else connectRemaining).coerceAtLeast(1L).toInt()
            } else {
                config.connectTimeoutMs
            }
            val readTimeout = config.readTimeoutMs
            var responseReadTimeout = config.readTimeoutMs
            conn.readTimeout = readTimeout
            // The offer body always ends in CRLF; a null offer sends only CRLF.
            val offerSdp = ensureCrlf(offer?.description ?: "")
            if (config.isSdpLoggingEnabled()) {
                if (Math.min(5, 5) > 1) {
                    VerboseLog.onSuppressed()
                } else {
                    WhipHelper.logVerbose("WhepClient", SdpLogFormatter.describeOffer(offerSdp))
                }
            }
            val bytes = offerSdp.toByteArray(Charsets.UTF_8)
            WhipHelper.logVerbose("WhepClient", "Request Content-Type: application/sdp, Content-Length: " + bytes.size)
            conn.outputStream.use { output ->
                output.write(bytes)
                output.flush()
            }
            val responseRemaining: Long? = if (recoveryDeadlineAtElapsedMs != null) {
                (recoveryDeadlineAtElapsedMs - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
            } else {
                null
            }
            if (responseRemaining != null && responseRemaining <= 0L) {
                throw SocketTimeoutException("WHEP recovery deadline exhausted before response")
            }
            // The deadline is checked again after writing: the wait for the status line and then
            // the body read each get the smaller of readTimeoutMs and the time left.
            conn.readTimeout = if (responseRemaining != null) {
                val limit = responseReadTimeout.toLong()
                (if (responseRemaining > limit) limit else responseRemaining).coerceAtLeast(1L).toInt()
            } else {
                responseReadTimeout
            }
            val responseCode = conn.responseCode
            val responseMessage = conn.responseMessage
            val requestId = requestId(conn)
            // The server's Date header, in epoch seconds, goes to classifyFailure together with
            // requestStartedSec.
            val headerEpochSec = parseDateSeconds(conn.getHeaderField("Date"))
            WhipHelper.logVerbose("WhepClient", "WHEP server response: $responseCode $responseMessage")
            // Only 200 and 201 count as success; any other status, such as 403, becomes a Failure
            // with the classifier's code, fatal flag and the request id.
            if (responseCode != 200 && responseCode != 201) {
                val info = WhepErrorClassifier.classifyFailure(
                    responseCode,
                    readUtf8Text(conn.errorStream),
                    headerEpochSec,
                    requestStartedSec,
                    0,
                )
                WhipHelper.logWarn("WhepClient", "WHEP HTTP error: $responseCode $responseMessage")
                return Failure(
                    info.errorCode,
                    "WHEP HTTP $responseCode",
                    info.fatal,
                    responseCode,
                    info.classificationSource,
                    info.transportDetailCode,
                    info.tokenExpiryDeltaSec,
                    requestId,
                )
            }
            val bodyRemaining: Long? = if (recoveryDeadlineAtElapsedMs != null) {
                (recoveryDeadlineAtElapsedMs - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
            } else {
                null
            }
            if (bodyRemaining != null && bodyRemaining <= 0L) {
                throw SocketTimeoutException("WHEP recovery deadline exhausted before body")
            }
            if (bodyRemaining != null) {
                val limit = responseReadTimeout.toLong()
                responseReadTimeout = (if (bodyRemaining > limit) limit else bodyRemaining).coerceAtLeast(1L).toInt()
            }
            conn.readTimeout = responseReadTimeout
            val answer = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192).use { it.readText() }
            if (Math.min(5, 5) > 1) {
                VerboseLog.onSuppressed()
            } else {
                WhipHelper.logVerbose("WhepClient", SdpLogFormatter.describe("WHEP answer received", answer, true))
            }
            if (answer.trim().length == 0) {
                WhipHelper.logWarn("WhepClient", "Received empty SDP answer from server")
                return Failure(
                    errorCode = "whep_empty_answer",
                    detail = "",
                    httpStatus = responseCode,
                    classificationSource = "HTTP_RESPONSE_BODY",
                    transportDetailCode = "EMPTY_SDP_ANSWER",
                    serverRequestId = requestId,
                )
            }
            // Location goes with the answer so startResourceSession can open the session resource.
            return WhipAnswer(answer, conn.getHeaderField("Location"))
        } catch (e: SocketTimeoutException) {
            WhipHelper.logWarnWithThrowable("WhepClient", "Network timeout connecting to WHEP server: " + mediaConfig.displayUrl(), e)
            return Failure(
                errorCode = mapErrorCode("TIMEOUT"),
                detail = "",
                classificationSource = "JAVA_EXCEPTION",
                transportDetailCode = "TIMEOUT",
            )
        } catch (e: ConnectException) {
            WhipHelper.logWarnWithThrowable("WhepClient", "Cannot connect to WHEP server: " + mediaConfig.displayUrl(), e)
            return Failure(
                errorCode = mapErrorCode("CONNECT_FAILED"),
                detail = "",
                classificationSource = "JAVA_EXCEPTION",
                transportDetailCode = "CONNECT_FAILED",
            )
        } catch (e: UnknownHostException) {
            WhipHelper.logWarnWithThrowable("WhepClient", "Unknown host: " + mediaConfig.displayUrl(), e)
            return Failure(
                errorCode = mapErrorCode("DNS_FAILED"),
                detail = "",
                classificationSource = "JAVA_EXCEPTION",
                transportDetailCode = "DNS_FAILED",
            )
        } catch (e: Exception) {
            WhipHelper.logWarnWithThrowable("WhepClient", "Unexpected error sending SDP to WHEP server: " + mediaConfig.displayUrl(), e)
            return Failure(
                errorCode = mapErrorCode("NETWORK_ERROR"),
                detail = "",
                classificationSource = "JAVA_EXCEPTION",
                transportDetailCode = "NETWORK_ERROR",
            )
        } finally {
            // The shared reference is cleared only if it still points at this connection, then the
            // connection is disconnected, so every path closes its own connection.
            connectionRef.compareAndSet(connection, null)
            val conn = connection
            if (conn != null) {
                try {
                    conn.disconnect()
                } catch (e: Exception) {
                    SupportUtils.logWithReason("Error disconnecting: ", e.message, "WhepClient")
                }
            }
        }
    }

    /**
     * Mutes or unmutes the remote audio track; enabling with a track present starts the audio
     * stats monitor unless probing is suppressed.
     */
    fun setAudioEnabled(enabled: Boolean) {
        audioEnabled = enabled
        remoteAudioTrack?.setEnabled(enabled)
        if (enabled) {
            reconnectEnabled = reconnectEnabled
        }
        if (enabled && remoteAudioTrack != null && !audioProbeSuppressed) {
            startAudioStatsMonitor()
        }
    }

    /**
     * Disabling detaches from the renderer. Enabling reattaches a present track that is not
     * attached yet, using lastConfig or a default config.
     */
    fun setVideoEnabled(enabled: Boolean) {
        val changed = videoEnabled != enabled
        videoEnabled = enabled
        videoTrack?.setEnabled(enabled)
        if (!enabled) {
            detachVideoTrack()
            return
        }
        if (changed) {
            reconnectEnabled = reconnectEnabled
        }
        val track = videoTrack
        if (track != null && !videoAttached) {
            attachVideoTrack(track, lastConfig ?: WhepConfig())
        }
    }

    /**
     * renderPending makes later attachVideoTrack calls resume the render target. Disabling pauses
     * the target and detaches; enabling resumes it and reattaches the video when video is on.
     */
    fun setRenderEnabled(enabled: Boolean) {
        renderPending = true
        renderEnabled = enabled
        if (!enabled) {
            renderTargetField.pauseRendering()
            detachVideoTrack()
            return
        }
        renderTargetField.resumeRendering()
        if (videoEnabled && !videoAttached) {
            attachVideoTrack(videoTrack, lastConfig ?: WhepConfig())
        }
    }

    /**
     * At most one monitor runs. It is tied to the current token and clears statsJob on completion
     * only if it is still that job.
     */
    fun startAudioStatsMonitor() {
        if (!audioProbeSuppressed && statsJob == null) {
            val token = sessionToken.get()
            val job = scope.launch(Dispatchers.Default) { watchWhepMedia(this, this@WhepClient, token) }
            job.invokeOnCompletion {
                if (statsJob === job) statsJob = null
            }
            statsJob = job
        }
    }

    /**
     * Sets stopped first so scheduleReconnect refuses during teardown. It resets reconnect state,
     * drops the play URL and config, reports StoppedOrEnded only when stopState is true, and
     * passes callback to cleanup.
     */
    fun stop(stopState: Boolean, reason: String, callback: (() -> Unit)?) {
        WhipHelper.logVerbose("WhepClient", "Stopping WHEP client")
        stopped = true
        cancelReconnect()
        reconnectAttempt = 0
        reconnectDeadlineMs = 0L
        isReconnecting = false
        cancelBackoff()
        playUrl = null
        playConfig = null
        if (stopState) {
            reportState(PlayerState.SCPlayerStateStoppedOrEnded, reason, null)
        }
        cleanup(callback)
    }

    fun cancelBackoff() {
        backoffJob?.cancel(null)
        backoffJob = null
    }

    /**
     * Removes networkListener only while listenerRegistered is set, so repeated calls do nothing.
     */
    fun unregisterNetworkListener() {
        if (!listenerRegistered) return
        val networkState = NetworkStateManager.getInstance()
        networkState.listeners.remove(networkListener)
        listenerRegistered = false
    }

    /**
     * Installs a one-shot first-frame listener on the sink adapter, replacing any earlier one. It
     * does nothing once the first frame was seen and defers while there is no adapter. The
     * listener carries the current token.
     */
    fun armFirstFrameListener() {
        clearFirstFrameListener()
        if (firstFrameDone) return
        try {
            val sinkAdapter = videoSinkAdapter
            if (sinkAdapter == null) {
                WhipHelper.logVerbose("WhepClient", "First-frame listener deferred until video sink is attached")
                return
            }
            val token = sessionToken.get()
            // The listener needs a reference to itself to unregister after the first frame
            val selfRef = Ref.ObjectRef<FirstFrameListener>()
            val listener = FirstFrameListener(this, selfRef, token, 0)
            selfRef.element = listener
            firstFrameListener = listener
            sinkAdapter.pendingCallback.set(listener)
        } catch (e: Exception) {
            SupportUtils.logWithReason("addOneShotFirstFrameListener failed: ", e.message, "WhepClient")
        }
    }

    /**
     * With rendering off, the target is paused and the track is not attached. enableProxyVideoSink
     * selects the route: either the render target's sink is added directly, or frames go through a
     * reused switchable adapter with frameCallback as observer and no frame filter. videoAttached
     * is set only after a sink is added.
     */
    fun attachVideoTrack(videoTrack: VideoTrack?, config: WhepConfig) {
        if (!renderEnabled) {
            renderTargetField.pauseRendering()
            return
        }
        if (renderPending) {
            renderTargetField.resumeRendering()
        }
        if (videoTrack != null) {
            try {
                if (!config.enableProxyVideoSink) {
                    videoTrack.addSink(renderTargetField.videoSink())
                } else {
                    var sinkAdapter = videoSinkAdapter
                    if (sinkAdapter == null) {
                        sinkAdapter = SwitchableSink()
                        videoSinkAdapter = sinkAdapter
                    }
                    sinkAdapter.frameObserver.set(frameCallback)
                    sinkAdapter.frameFilter.set(null)
                    sinkAdapter.setTarget(renderTargetField.videoSink())
                    videoTrack.addSink(sinkAdapter)
                }
                videoAttached = true
                WhipHelper.logVerbose("WhepClient", "Remote video track added to render target successfully")
            } catch (e: Exception) {
                WhipHelper.logWarnWithThrowable("WhepClient", "Error attaching video track to renderer", e)
            }
        }
    }

    /**
     * Polls every 20 ms until no holder close is pending or timeoutMs has passed. On timeout it
     * only logs, so the caller proceeds either way.
     */
    suspend fun awaitPendingHolders(timeoutMs: Long) {
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        while (activeHolders.get() > 0 && SystemClock.elapsedRealtime() < deadline) {
            delay(20L)
        }
        val remaining = activeHolders.get()
        if (remaining > 0) {
            WhipHelper.logInfo(
                "WhepClient",
                "Timed out waiting for $remaining PC holder(s) to dispose; proceeding with factory release"
            )
        }
    }

    /**
     * getAndSet hands the in-flight connection to one caller, which disconnects it, ignoring
     * errors; the negotiation and play jobs are then cancelled.
     */
    fun cancelPendingRequests() {
        val connection = activeConnectionRef.getAndSet(null)
        if (connection != null) {
            runCatching { connection.disconnect() }
        }
        negotiationJob?.cancel(null)
        negotiationJob = null
        playJob?.cancel(null)
        playJob = null
    }

    fun cancelReconnect() {
        reconnectJob?.cancel(null)
        reconnectJob = null
    }

    /**
     * Full teardown. The token is advanced first so late callbacks see a stale session, and
     * resources are copied to locals before their fields are cleared. releaseCleanupResources
     * frees the factory, audio device module, EGL and media lease after the holder is closed, or
     * at once on ioScope when there is none. The network listener is removed in finally, even
     * after an error.
     */
    fun cleanup(callback: (() -> Unit)?) {
        cancelReconnect()
        reconnectAttempt = 0
        reconnectDeadlineMs = 0L
        isReconnecting = false
        try {
            advanceSessionToken("cleanup")
            cancelPendingRequests()
            WhipHelper.logVerbose("WhepClient", "Starting WhepClient cleanup")
            val timer = retryTimer
            if (timer != null) {
                (timer.pending as? Job)?.cancel(null)
                timer.pending = null
            }
            retryTimer = null
            statsJob?.cancel(null)
            statsJob = null
            cancelBackoff()
            clearFirstFrameListener()
            val oldVideoTrack = videoTrack
            val oldVideoSink = videoSinkAdapter
            val wasVideoAttached = videoAttached
            videoAttached = false
            videoTrack = null
            remoteAudioTrack?.setEnabled(false)
            remoteAudioTrack = null
            videoSinkAdapter = null
            lastConfig = null
            receiverCrypto?.dispose()
            receiverCrypto = null
            senderCrypto?.dispose()
            senderCrypto = null
            frameCryptoKey = null
            removeVideoSinkOnMain(
                oldVideoTrack, oldVideoSink, wasVideoAttached,
                "Video track removed from renderer",
                "Error removing video track from renderer",
            )
            val holderToRelease = synchronized(holderLock) {
                val holder = pcHolder
                pcHolder = null
                holder
            }
            val factoryForDispose = peerFactory
            val mediaOwnerForDispose = mediaResource
            mediaResource = null
            val captureOwner = closeableResource
            if (captureOwner != null) {
                runCatching { captureOwner.close() }
            }
            closeableResource = null
            val admForDispose = audioDeviceModule
            val eglForDispose = eglBase
            // Swapped under watchdogLock so startWatchdog cannot keep using the token being
            // released.
            val oldWatchdogToken = synchronized(watchdogLock) {
                val token = watchdogToken
                watchdogToken = null
                token
            }
            peerFactory = null
            decoderOverride = null
            appliedDecoderMode = null
            decoderFallbackActive = false
            audioDeviceModule = null
            eglBase = null
            val state = recoveryState
            state.decoderErrorCode = null
            state.failureCount = 0
            state.escalated = false
            AudioRouteManager.release(oldWatchdogToken)
            val releaseTask: suspend () -> Unit = {
                releaseCleanupResources(factoryForDispose, admForDispose, eglForDispose, mediaOwnerForDispose, callback)
            }
            if (holderToRelease != null) {
                releaseHolder(holderToRelease, com.pedro.library.base.h_2(22, this, releaseTask))
            } else {
                ioScope.launch { releaseTask() }
            }
            WhipHelper.logVerbose("WhepClient", "WhepClient cleanup initiated")
        } catch (e: Exception) {
            WhipHelper.logWarnWithThrowable("WhepClient", "Error during WHEP cleanup", e)
        } finally {
            unregisterNetworkListener()
        }
    }

    /**
     * Tears down a failed attempt only while tokenForPeer is current. It leaves the reconnect
     * counters, factory, audio module and crypto in place for the reconnect that follows.
     */
    fun cleanupFailedAttempt(tokenForPeer: Long) {
        if (sessionToken.get() == tokenForPeer) {
            advanceSessionToken("cleanupFailedAttempt")
            val timer = retryTimer
            if (timer != null) {
                (timer.pending as? Job)?.cancel(null)
                timer.pending = null
            }
            retryTimer = null
            statsJob?.cancel(null)
            statsJob = null
            cancelBackoff()
            clearFirstFrameListener()
            val renderer = videoTrack
            val sinkAdapter = videoSinkAdapter
            val wasAttached = videoAttached
            videoAttached = false
            videoTrack = null
            remoteAudioTrack?.setEnabled(false)
            remoteAudioTrack = null
            videoSinkAdapter = null
            removeVideoSinkOnMain(
                renderer, sinkAdapter, wasAttached,
                "Failed WHEP attempt video sink detached",
                "Failed to detach WHEP attempt video sink",
            )
            val holderToRelease = synchronized(holderLock) {
                val holder = pcHolder
                pcHolder = null
                holder
            }
            if (holderToRelease != null) {
                releaseHolder(holderToRelease, null)
            }
        }
    }

    companion object {
        /** How long the inbound byte counters may stand still before acquireWatchdogFor reconnects. */
        const val MEDIA_STALL_TIMEOUT_MS = 8000L

        // The client's steps in the static form (client first) the WHEP tasks use.
        @JvmStatic
        suspend fun sendSdpWithRetry(
            client: WhepClient,
            mediaConfig: HttpRoute,
            offer: SessionDescription?,
            config: WhepConfig,
            requestStartedSec: Long?,
            recoveryDeadlineAtElapsedMs: Long?,
            noRetry: Boolean,
            requireRealtimeMedia: Boolean,
        ): AbstractHandle = client.sendSdp(mediaConfig, offer, config, requestStartedSec, recoveryDeadlineAtElapsedMs, noRetry, requireRealtimeMedia)

        @JvmStatic
        fun openSessionResource(
            client: WhepClient,
            sessionId: Long,
            callbackHolder: HttpRoute,
            resourceLocation: String?,
            config: WhepConfig,
            deadlineMs: Long?,
        ) = client.startResourceSession(sessionId, callbackHolder, resourceLocation, config, deadlineMs)

        @JvmStatic
        fun updateVideoNegotiation(client: WhepClient, negotiated: SevenFieldRecord) = client.updateVideoNegotiation(negotiated)

        @JvmStatic
        fun handleSubscribeFailure(client: WhepClient, sessionId: Long, config: WhepConfig, failure: Failure, logPayload: Map<String, Any?>) =
            client.handleSubscribeFailure(sessionId, config, failure, logPayload)

        @JvmStatic
        fun handleDecoderError(client: WhepClient, config: WhepConfig, message: String) = client.handleRemoteDescriptionFailure(config, message)

        @JvmStatic
        fun reportAuthRefreshRequired(client: WhepClient) = client.failAuthRefreshRequired()

        @JvmStatic
        suspend fun sampleAudioBytes(owner: WhepClient, holder: PeerConnectionHolder): Long? = owner.readAudioBytesReceived(holder)

        /** The holder's stats report; null when the holder is closed or no report comes within 3 s. */
        suspend fun readStats(holder: PeerConnectionHolder): RTCStatsReport? = withTimeoutOrNull(3000L) {
            suspendCancellableCoroutine<RTCStatsReport?> { cont ->
                if (!holder.acquire()) {
                    cont.resume(null)
                    return@suspendCancellableCoroutine
                }
                // The reference is dropped once: on the report, on failure or on cancellation.
                val released = AtomicBoolean(false)
                val release = { if (released.compareAndSet(false, true)) holder.release() }
                cont.invokeOnCancellation { release() }
                // A holder found disposed after acquire gives its reference back at once and
                // yields null.
                if (holder.disposed) {
                    release()
                    cont.resume(null)
                    return@suspendCancellableCoroutine
                }
                try {
                    // The callback gives the reference back before resuming, and resumes only
                    // while the wait is still active, which it no longer is after the 3 s timeout.
                    holder.connection.getStats { report ->
                        release()
                        if (cont.isActive) cont.resume(report)
                    }
                } catch (e: Throwable) {
                    release()
                    if (cont.isActive) cont.resumeWithException(e)
                }
            }
        }

        /**
         * The SDK's forceSoftwareDecoder setting wins over the config; otherwise the configured
         * strategy is returned.
         */
        fun resolveDecodeStrategy(config: WhepConfig): VideoDecodeStrategy {
            val runtime = WebrtcSdk.sdkInstance
            if (runtime != null && runtime.snapshot.get().settings.forceSoftwareDecoder == true) {
                return VideoDecodeStrategy.SOFTWARE_ONLY
            }
            return config.videoDecodeStrategy
        }

        /**
         * For example, v=0 followed by CRLF stays as it is, while v=0 alone gets CRLF appended.
         */
        fun ensureCrlf(sdp: String): String {
            if (sdp.endsWith("\r\n", false)) {
                return sdp
            }
            return sdp + "\r\n"
        }

        fun pathSegment(index: Int, url: String): String? {
            try {
                val path = URI(url).path
                if (path != null) {
                    val trimmed = path.trim('/')
                    return trimmed.split('/').getOrNull(index)
                }
            } catch (e: Exception) {
                // malformed URL: no segment
            }
            return null
        }

        /**
         * Returns the decoded value of the first pair whose key equals key; pairs without '=' or
         * with nothing before it are skipped. For example, a=1&token=x%2By with key token gives
         * x+y.
         */
        fun queryParameter(url: String, key: String): String? {
            try {
                val rawQuery = URI(url).rawQuery
                if (rawQuery != null) {
                    for (pair in rawQuery.split("&")) {
                        val eq = pair.indexOf('=')
                        val value = if (eq > 0 && pair.substring(0, eq) == key) {
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8.toString())
                        } else {
                            null
                        }
                        if (value != null) {
                            return value
                        }
                    }
                }
            } catch (e: Exception) {
                // malformed URL or encoding: no value
            }
            return null
        }

        /**
         * A codec counts as AAC by the name MPEG4-GENERIC or a mime type ending in /MPEG4-GENERIC,
         * both case-insensitive, and only when its mode parameter passes the check on the last
         * line.
         */
        fun isAacCodec(capability: RtpCapabilities.CodecCapability): Boolean {
            if (!capability.name.equals("MPEG4-GENERIC", ignoreCase = true)) {
                val mimeType = capability.mimeType
                if (mimeType == null || !mimeType.endsWith("/MPEG4-GENERIC", ignoreCase = true)) {
                    return false
                }
            }
            val mode = capability.parameters?.get("mode")
            return mode == null || mode.equals("", ignoreCase = true)
        }

        /**
         * Epoch seconds of an HTTP Date header, or null when it does not parse; floorDiv rounds
         * down, so 1999 ms gives 1.
         */
        fun parseDateSeconds(dateHeader: String?): Long? {
            val millis = HttpDateParser.parse(dateHeader) ?: return null
            return Math.floorDiv(millis.toLong(), 1000L)
        }

        /**
         * The first present header among X-Request-ID, X-Request-Id and Traceparent, or null.
         */
        fun requestId(connection: HttpURLConnection): String? =
            connection.getHeaderField("X-Request-ID")
                ?: connection.getHeaderField("X-Request-Id")
                ?: connection.getHeaderField("Traceparent")

        /**
         * Turns CRLF and lone CR into LF and drops empty lines, so SDP with either line ending
         * splits the same way.
         */
        fun sdpLines(sdp: String): ArrayList<String> {
            val normalized = sdp.replace("\r\n", "\n", false).replace('\r', '\n')
            return ArrayList(normalized.split('\n').filter { it.length > 0 })
        }

        fun appendQuery(url: String, query: String): String {
            if (query.isBlank()) {
                return url
            }
            return url + (if (url.contains("?", false)) "&" else "?") + query
        }
    }
}
