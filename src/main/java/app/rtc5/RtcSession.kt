/*
 * Implements the Flutter-facing RTC API. setSystemAudioManagement switches the shared audio state
 * to app-managed mode and applies a proxy address; joinChannel refuses to run until that has
 * succeeded. joinChannel validates its input and decodes a six-field token, reusing or rebuilding
 * an engine keyed by the token's vhost. It then resets the per-channel state and schedules a
 * JoinTask on the main thread. Camera frames arrive through consumeDirectByteBuffer, are repacked
 * into tightly packed I420 planes, and are pushed to the engine's external video source. Remote
 * views wait in viewsByUser and are bound by attachRenderer only for users in subscribedUsers.
 */
package app.rtc5

import android.content.Context
import android.graphics.ImageFormat
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import androidx.camera.core.ImageProxy
import app.audio2.AudioManagementState
import app.call.ui.FrameSink
import app.call.ui.ViewSink
import app.call.ui2.MainThreadRunner
import app.channel2.ChannelError
import app.channel2.ChannelReply
import app.channel2.JoinChannelRejectedEvent2
import app.channel2.JoinChannelRequest2
import app.channel2.RtcApis
import app.channel2.RtcEventSender
import app.rtc2.SdpMapper
import app.rtc3.initLogging
import app.rtc3.AudioMode
import app.rtc3.CallState2
import app.rtc3.ConnectionPhase
import app.rtc3.ConnectionState2
import app.rtc3.DeclareOutcome
import app.rtc3.DeferredTask
import app.rtc3.Disposable
import app.rtc3.EntryStatus
import app.rtc3.ErrorCode
import app.rtc3.ExternalVideoListener
import app.rtc3.HeldChangeAction
import app.rtc3.NamedTask
import app.rtc3.SessionCloser
import app.rtc3.SessionConfig2
import app.rtc3.SessionTask3
import app.rtc3.StatusEntry
import app.rtc3.SurfaceViewHolder
import app.rtc3.TextureViewHolder
import app.rtc3.UserSession
import app.rtc3.WebrtcSdk
import app.support.ConcurrentCaptureException
import app.task.ActionRunnable
import app.utils.MediaUtils
import app.webrtc.capture.BlockReason
import app.webrtc.capture.CaptureSource
import app.webrtc.capture.ExternalVideoWarning
import app.webrtc.capture.FrameOutcome
import app.webrtc.capture.I420InputFrame
import app.webrtc.capture.Phase
import app.webrtc.capture.PublisherTask
import app.webrtc.capture.VideoSourceException
import callback.FrameCallback
import com.pedro.library.base.h_2
import tasks.InvokeRunnable
import dispose.ReleasedDisposable
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.HashSet
import java.util.Objects
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.Volatile
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import pigeon.PigeonCodecs
import proxy.ProxyConfig
import registration.ListenerRegistration
import render.RtcTarget
import render.ScalingOverrideTarget
import render.SurfaceRendererSink
import render.SurfaceViewRtcTarget
import render.TextureViewRtcTarget

/**
 * UU RTC 橋主體:state machine / 訂閱註冊表 / 外部視訊 pipeline 都在這。
 */
class RtcSession(context: Context, messenger: BinaryMessenger) : RtcApis, FrameSink, ViewSink {

    /**
     * Keeping the application context stops the session from holding on to the caller's Activity
     * context.
     */
    val appContext: Context = context.applicationContext
    /**
     * Outgoing Flutter API. Its binaryMessenger and messageChannelSuffix build every channel name
     * this class and ErrorReporter send on.
     */
    val client = RtcEventSender(messenger)

    /**
     * Set only after both the audio mode switch and setProxyAddress succeed, so a failed
     * initialization can be retried.
     */
    var initialized = false
    @set:JvmName("assignProxyAddress")
    var proxyAddress: String? = null

    /**
     * Volatile because consumeDirectByteBuffer reads it from the frame callback while joinChannel
     * and leaveChannel replace it.
     */
    @Volatile
    var engine: app.rtc3.RtcSession? = null
    /**
     * Vhost the current engine was built for. joinChannel reuses the engine only when the token's
     * vhost equals this value.
     */
    var vhost: String? = null
    /**
     * True from joinChannel until notifyJoinRejected or leaveChannel. ErrorReporter.sendError
     * routes errors by this flag.
     */
    var joined = false
    var channelName: String? = null
    var joinTimestamp = 0L
    var timeoutEnabled = false
    var timeoutMillis = 0L
    /**
     * Its negation is the second argument to SessionCloser.stopSession in joinChannel.
     */
    var autoPublish = false

    // ── 訂閱 / view 註冊表(userId -> View)───────
    val viewsByUser = HashMap<String, View>()
    /**
     * Users whose remote video may be bound. A view stored in viewsByUser gets a renderer only
     * when its user is also in this set.
     */
    val subscribedUsers = HashSet<String>()

    val mainHandler = Handler(Looper.getMainLooper())

    // ── 外部視訊 pipeline 狀態 ───────────────────────────────
    @Volatile
    var publishing = false
    /**
     * Registration of the external video listener, created together with the engine and disposed
     * in leaveChannel.
     */
    var disposable: Disposable? = null
    /**
     * frameWidth and frameHeight record the size the plane buffers were allocated for; a camera
     * frame of a different size triggers reallocation.
     */
    var frameWidth = 0

    @Volatile
    var firstFrameSent = false
    /**
     * Reset on every join. A count of 1 forces the first frame's status to be recorded into
     * lastStatus.
     */
    val frameCounter = AtomicLong(0L)
    /**
     * Counts only frames that arrive while no engine exists.
     */
    val droppedFrames = AtomicLong(0L)
    @Volatile
    var lastStatus: EntryStatus? = null
    var frameHeight = 0
    /**
     * Direct buffers reused across frames. Y holds width*height bytes, while U and V each hold
     * ((width+1)/2)*((height+1)/2).
     */
    var yBuffer: ByteBuffer? = null
    var uBuffer: ByteBuffer? = null
    var vBuffer: ByteBuffer? = null

    // ─────────────────────────────────────────────────────────────────────────
    // 初始化 / 代理
    // ─────────────────────────────────────────────────────────────────────────

    fun setSystemAudioManagement(aAccessToken: String) {
        // The argument is used as the proxy URL. After initialization a call only updates the
        // proxy, and an unchanged string returns at once.
        if (initialized) {
            // 已初始化:只在代理位址變動時重新套用
            if (aAccessToken == proxyAddress) {
                return
            }
            setProxyAddress(aAccessToken)
            return
        }
        initLogging(appContext)

        // state machine,讓 web rtc 知道由 App 自行管理音訊;已有使用中的 session 時不能切換
        val mode = AudioMode.APP_MANAGED
        val state = AudioManagementState.instance
        // The mode may only switch while no session is active. Each switch increments revision,
        // and all of this happens under the shared state's lock.
        val error: ErrorCode? = synchronized(state) {
            // If the mode already equals APP_MANAGED nothing changes and no error is raised, even
            // with active sessions. If it differs while activeCount is, say, 2, the result is
            // RESOURCE_BUSY and the mode stays as it was.
            if (mode != state.audioMode) {
                if (state.activeCount != 0) {
                    ErrorCode.RESOURCE_BUSY
                } else {
                    state.audioMode = mode
                    state.revision += 1L
                    null
                }
            } else {
                null
            }
        }
        Objects.toString(error)
        if (error != null) {
            // The ErrorCode name becomes the Flutter error code. initialized stays false, so a
            // later call retries.
            throw ChannelError(error.name, "UU setSystemAudioManagement 失敗 $error", null)
        }
        // Runs after the mode switch. If it throws, the audio mode is already switched but
        // initialized stays false.
        setProxyAddress(aAccessToken)
        initialized = true
    }

    /**
     * Parses and applies the signaling proxy address.
     * @param rawUrl The proxy URL.
     * @throws ChannelError when the address cannot be parsed.
     */
    fun setProxyAddress(rawUrl: String) {
        // The parse result carries either an error or an address.
        val parsed = MediaUtils.parseProxyUrl(rawUrl)
        val error = parsed.error
        if (error == null) {
            // The address is stored in ProxyConfig even when blank; only a non-blank trimmed
            // address is dispatched to the SDK.
            ProxyConfig.address = parsed.address
            val trimmed = parsed.address.trim()
            if (trimmed.isNotEmpty()) {
                // SDK 尚未建立時只記下位址,不派送
                val dispatcher = synchronized(WebrtcSdk.lock) {
                    // Checking sdkInstance under WebrtcSdk.lock means getSdk is only called when
                    // an instance already exists.
                    if (WebrtcSdk.sdkInstance == null) null else WebrtcSdk.getSdk()
                }
                if (dispatcher != null) {
                    val executor = dispatcher.scheduler
                    // The task carries the trimmed address and runs on the SDK scheduler's
                    // executor service.
                    val task = h_2(20, dispatcher, trimmed)
                    (executor.service as ScheduledExecutorService).execute(InvokeRunnable(executor, task, 7))
                }
            }
        }
        Objects.toString(error)
        if (error != null) {
            // On failure proxyAddress keeps its previous value, so later equality checks compare
            // against the last accepted address.
            throw ChannelError(1002.toString(), "UU setProxyAddress 失敗 ${error.reason}", null)
        }
        proxyAddress = rawUrl
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 進頻道
    // ─────────────────────────────────────────────────────────────────────────

    fun joinChannel(aRequest: JoinChannelRequest2) {
        if (!initialized) {
            throw ChannelError("not-initialized", "UU 尚未 initialize", null)
        }
        // Missing values become empty strings. An empty token decodes to an empty string, which
        // splits into one part, so decodeToken returns null and "invalid-token" is thrown.
        val token = aRequest.token ?: ""
        val channel = aRequest.channel ?: ""
        val userId = aRequest.userId ?: ""
        val hasVideoConnection = aRequest.hasVideo

        // ── 本機先擋:channel/userId 只能英數字 ──────────────
        if (!ValidationPatterns.alphanumeric.matches(channel) || !ValidationPatterns.alphanumeric.matches(userId)) {
            throw ChannelError(
                "invalid-argument",
                "UU channel / userId 只能是英數字 channel=$channel userId=$userId",
                null
            )
        }

        // ── 解 token(6 欄 Base64)─────────────────────────────────────
        val parts: List<String> = decodeToken(token) ?: throw ChannelError(
            "invalid-token",
            "UU token 解不開,需為 Base64(vhost|channel|userId|expire|interactive|sign)",
            null,
        )
        // decodeToken guarantees parts[0] is non-empty. A non-numeric parts[3] gives a null
        // expireAt, which is passed to JoinTask unchanged.
        val tVhost = parts[0]
        val expireAt = parts[3].toLongOrNull()

        if (timeoutEnabled && timeoutMillis > 0L) {
            SystemClock.elapsedRealtime()
        }

        // Resetting this keeps the new call muted in updatePublishState until a frame is accepted.
        firstFrameSent = false


        // ── RTC 路徑 ──────────────────────────────────────────────────
        // 同 vhost 重進不重建 engine
        val current = engine
        // For example, a token vhost "a" while vhost holds "b" makes leaveChannel tear down the
        // old engine and reset joined first; the same vhost reuses the running engine.
        val eng = if (current == null || vhost != tVhost) {
            leaveChannel()
            val ctx = appContext
            val config = SessionConfig2(tVhost)
            val applicationContext = ctx.applicationContext!!
            initLogging(applicationContext)
            val sess = app.rtc3.RtcSession(applicationContext, config)
            // The listener is set before any session task runs, so the engine's callbacks already
            // reach ErrorReporter.
            sess.listener = errorReporter
            sess.runOnMainThread(SessionTask3(sess, 4))
            sess.runOnMainThread(SessionTask3(sess, 3))
            try {
                // If declare throws, the session gets the same two shutdown tasks leaveChannel
                // uses. engine and vhost stay unassigned, so the next join builds a fresh engine.
                sess.mediaController.declare()
            } catch (castError: VideoSourceException) {
                    // The outcome is matched by constant name; a name missing from DeclareOutcome
                    // makes valueOf throw IllegalArgumentException.
                    val execution = when (DeclareOutcome.valueOf(castError.outcome.name)) {
                        DeclareOutcome.CANCELLED ->
                            "RTC video source declaration was cancelled before execution"

                        else ->
                            "RTC video source declaration started; query its final state"
                    }
                sess.runOnMainThread(SessionTask3(sess, 2))
                sess.runOnMainThread(SessionTask3(sess, 5))
                throw ConcurrentCaptureException(execution, castError, 0)
            }
            // 外部視訊 listener 只在 session 尚未釋放時註冊
            val source = ExternalVideoListener(FrameCallback(2))
            // Checking the state and adding the listener under stateLock prevents registering on a
            // session that has become RELEASED in between.
            val wasReleased = synchronized(sess.stateLock) {
                if (sess.state == ConnectionState2.RELEASED) {
                    true
                } else {
                    sess.externalVideoListeners.add(source)
                    false
                }
            }
            disposable = if (wasReleased) {
                ReleasedDisposable(22)
            } else {
                sess.mainHandler.post(io.sentry.cache.f_2(27, sess, source))
                ListenerRegistration(16, source, sess)
            }
            // engine and vhost are assigned only after setup finishes, so a failed setup leaves
            // both null.
            engine = sess
            vhost = tVhost
            sess
        } else {
            current
        }

        // Runs on the engine's main thread with this join's hasVideo value.
        eng.runOnMainThread(HeldChangeAction(eng, hasVideoConnection, 1))

        // When hasVideo is false, the first camera frame flips this flag and posts a DeferredTask.
        publishing =
            hasVideoConnection
        // Runs after firstFrameSent was reset, so the mute state is reapplied for the new channel.
        updatePublishState()
        val closeCause = SessionCloser.stopSession(eng.stateHolder.value, !autoPublish)
        // The first element of the pair is cast to CallState2; the second is read, as ErrorCode,
        // only for REJECTED.
        val reason = closeCause.first as CallState2
        if (reason == CallState2.REJECTED) {
            Objects.toString(closeCause.second as ErrorCode)
        } else {
            Objects.toString(reason)
        }

        pendingUserId = null
        // The set is cleared without detaching renderers, unlike unsubscribeAll.
        subscribedUsers.clear()
        channelName = channel
        // joined turns true before JoinTask runs, so errors raised during the attempt reach
        // notifyJoinRejected rather than onError.
        joined = true
        frameCounter.set(0L)
        droppedFrames.set(0L)

        lastStatus = null

        val joinTask = JoinTask(this, eng, channel, token, userId, expireAt)
        // JoinTask is wrapped in a labelled NamedTask and run through MainThreadRunner.
        MainThreadRunner.runOnMainThread(NamedTask("UU 進頻道", joinTask))
    }

    /** 進頻道被拒:清掉頻道狀態並透過 UuRtcFlutterApi.onJoinChannelRejected 通知 Flutter。 */
    fun notifyJoinRejected(aCode: Long) {
        // The channel is captured before it is cleared; a null channel is reported as an empty
        // string.
        val rejectedChannel = channelName ?: ""
        // Once joined is false, later errors go to Flutter as onError events.
        joined = false
        channelName = null
        val event = JoinChannelRejectedEvent2(aCode, rejectedChannel)
        val voidResult = SdpMapper(2)
        val api = client
        val suffix = api.messageChannelSuffix
        val name =
            "dev.flutter.pigeon.rtc_sdk.UuRtcFlutterApi.onJoinChannelRejected" + (if (suffix.length > 0) ".$suffix" else "")
        val codec: MessageCodec<Any?> = PigeonCodecs.codec()
        BasicMessageChannel(api.binaryMessenger, name, codec)
            .send(listOf(event), ChannelReply(voidResult, name, 3))
    }

    // ─────────────────────────────────────────────────────────────────────────
    // ViewSink
    // ─────────────────────────────────────────────────────────────────────────

    override fun removeRemoteView(aUserId: Long) {
        // Ids of zero or below are ignored. Other ids become decimal string keys, so 42 maps to
        // "42", matching string user ids.
        if (aUserId <= 0L) return
        val id = aUserId.toString()
        viewsByUser.remove(id)
        // Only subscribed users can have a bound renderer, so only they are detached.
        if (subscribedUsers.contains(id)) {
            engine?.detachRenderer(id)
        }
    }

    override fun setRemoteView(aUserId: Long, aView: TextureView) {
        if (aUserId <= 0L) return
        val id = aUserId.toString()
        // 先記錄 view;已訂閱才會真正綁 renderer(見 attachRenderer)
        viewsByUser[id] = aView
        subscribedUsers.contains(id)
        System.identityHashCode(aView)
        // Binds right away if the user is already subscribed; otherwise the view waits in
        // viewsByUser.
        attachRenderer(id)
    }

    // ─────────────────────────────────────────────────────────────────────────
    // FrameSink(相機影格 → 外部視訊來源)
    // ─────────────────────────────────────────────────────────────────────────

    override fun consumeDirectByteBuffer(aImage: ImageProxy) {
        // The engine is read once, so a concurrent leaveChannel cannot change it halfway through
        // this frame.
        val eng = engine
        if (eng == null) {
            droppedFrames.incrementAndGet()
            return
        }
        // Frames in other formats are skipped without counting as dropped.
        if (aImage.format != ImageFormat.YUV_420_888) return
        if (!publishing) {
            publishing = true
            mainHandler.post(DeferredTask(27, this, eng))
        }
        val w = aImage.width
        val h = aImage.height
        // Chroma dimensions round up; for example, 641x481 gives 321x241.
        val cw = (w + 1) / 2
        val ch = (h + 1) / 2
        if (w != frameWidth || h != frameHeight || yBuffer == null) {
            frameWidth = w
            frameHeight = h
            yBuffer = ByteBuffer.allocateDirect(w * h)
            val cap = cw * ch
            uBuffer = ByteBuffer.allocateDirect(cap)
            vBuffer = ByteBuffer.allocateDirect(cap)
        }
        val yb = yBuffer ?: return
        val ub = uBuffer ?: return
        val vb = vBuffer ?: return
        val planes = aImage.planes
        // The row width is passed as dstRowStride, so each destination plane is tightly packed
        // with no padding.
        copyPlane(planes[0].buffer, planes[0].rowStride, yb, planes[0].pixelStride, w, w, h)
        copyPlane(planes[1].buffer, planes[1].rowStride, ub, planes[1].pixelStride, cw, cw, ch)
        copyPlane(planes[2].buffer, planes[2].rowStride, vb, planes[2].pixelStride, cw, cw, ch)
        val rotation = aImage.imageInfo.rotationDegrees
        val source = eng.engine.videoSourceController
        val frame = I420InputFrame(w, h, yb, w, ub, cw, vb, cw, rotation)
        val state = source.state
        val config = state.snapshot
        // 依來源狀態決定影格結果;真的推送時把推送結果對應到 FrameOutcome
        val outcome: FrameOutcome = if (config.phase == Phase.CLOSED) {
            FrameOutcome.CLOSED
        } else if (!config.externalSelected) {
            FrameOutcome.DISABLED
        } else if (config.desiredSource == CaptureSource.SCREEN) {
            FrameOutcome.SUSPENDED
        } else {
            val sink = state.input
            if (sink == null) {
                FrameOutcome.NOT_READY
            } else {
                // The mapping is by ordinal position, and ordinals 3, 4, 7 and above become
                // NOT_READY. Reordering the submit result enum silently changes this mapping.
                when (sink.session.submitFrame(sink.token, frame).ordinal) {
                    0 -> FrameOutcome.ACCEPTED
                    1 -> FrameOutcome.BUSY
                    2 -> FrameOutcome.INVALID_ARGUMENT
                    5 -> FrameOutcome.BUFFER_FULL
                    6 -> FrameOutcome.STALE_TIMESTAMP
                    8 -> FrameOutcome.INTERNAL_ERROR
                    else -> FrameOutcome.NOT_READY
                }
            }
        }
        // compareAndSet on the source's flag makes this warning fire at most once per source.
        if (outcome == FrameOutcome.ACCEPTED && state.snapshot.publishBlockers.contains(BlockReason.USER_VIDEO_DISABLED)
            && source.disabledWarningSent.compareAndSet(false, true)
        ) {
            source.onWarning.invoke(ExternalVideoWarning.EXTERNAL_WITH_VIDEO_DISABLED)
        }
        // outcomeCounts is indexed by FrameOutcome ordinal, so it needs one slot per constant.
        source.outcomeCounts.incrementAndGet(outcome.ordinal)
        if (outcome == FrameOutcome.DISABLED && source.missingSourceWarned.compareAndSet(false, true)) {
            source.onWarning.invoke(ExternalVideoWarning.PUSH_WITHOUT_EXTERNAL_SOURCE)
        }
        if (outcome == FrameOutcome.INTERNAL_ERROR) {
            // 只有第一個記下失敗的執行緒會排程處理
            val failure = source.failure
            val code = ErrorCode.INTERNAL
            // The loop ends once any thread has stored a failure; only the thread whose
            // compareAndSet succeeds schedules the PublisherTask.
            do {
                if (failure.compareAndSet(null, code)) {
                    source.scheduler.invoke(PublisherTask(source))
                    break
                }
            } while (failure.get() == null)
        }
        // Conversion is by constant name, so EntryStatus must contain every FrameOutcome name;
        // STATUSES is then indexed by ordinal.
        val status = EntryStatus.valueOf(outcome.name)
        val entry = StatusEntry.STATUSES[status.ordinal]
        // Only frames that reach this point are counted, and the first one always updates
        // lastStatus.
        if (frameCounter.incrementAndGet() == 1L || entry.status != lastStatus) {
            val changed = entry.status
            aImage.imageInfo.rotationDegrees
            Objects.toString(changed)
            lastStatus = entry.status
        }
        // 首幀被接受 → 在主執行緒通知一次
        if (entry.status == EntryStatus.ACCEPTED && !firstFrameSent) {
            firstFrameSent = true
            // firstFrameSent is reset only in joinChannel, so this runnable is posted once per
            // join.
            mainHandler.post(ActionRunnable(this, 25))
        }
    }

    /**
     * 鏡頭與麥克風的 mute 狀態;與首幀狀態一起由 [updatePublishState] 套到 engine。
     */
    fun setMuted(aMuted: Boolean) {
        // updatePublishState mutes whenever muted is true or no frame has been accepted yet.
        muted = aMuted
        updatePublishState()
    }

    /**
     * Cleared on every join.
     */
    var pendingUserId: String? = null
    @set:JvmName("assignMuted")
    var muted = false

    /** 已訂閱且已有 view 的 user 才綁 renderer;必須在主執行緒執行。 */
    fun attachRenderer(aUserId: String) {
        val eng = engine
        // Does nothing without an engine or for an unsubscribed user; setRemoteView calls this
        // again once a view is stored.
        if (eng != null && subscribedUsers.contains(aUserId)) {
            val view = viewsByUser[aUserId]
            val canvas: UserSession
            if (view is TextureView) {
                canvas = UserSession(TextureViewHolder(view), aUserId)
            } else {
                // Views that are neither TextureView nor SurfaceView are ignored.
                if (view !is SurfaceView) {
                    return
                }
                canvas = UserSession(SurfaceViewHolder(view), aUserId)
            }
            // The thread check comes after the early returns, so off-main calls for unsubscribed
            // users or unsupported views return without throwing.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw IllegalStateException("UURTCSession Canvas operations must run on the main thread")
            }
            eng.checkNotReleased()
            val userId = canvas.userId
            val canvases = eng.remoteViews
            val existing = canvases[userId]
            // The same holder and user already stored means no rebinding is needed.
            if (existing != null && existing.holder.value == canvas.holder.value && existing.userId == userId) {
                return
            }
            // With a renderer already bound, only the stored canvas is replaced and the existing
            // binding is kept.
            if (eng.boundRenderers.containsKey(userId)) {
                canvases[userId] = canvas
                return
            }
            eng.releaseRenderer(userId, false)
            canvases[userId] = canvas
            // While the engine is ENDING the canvas is recorded but no render target is created.
            if (eng.state != ConnectionState2.ENDING) {
                val holder = canvas.holder
                val target: RtcTarget = if (holder is SurfaceViewHolder) {
                    val surfaceView = holder.view
                    // A SurfaceViewRenderer gets its own sink; any other SurfaceView is wrapped in
                    // SurfaceViewRtcTarget.
                    val renderer = surfaceView as? SurfaceViewRenderer
                    if (renderer != null) {
                        SurfaceRendererSink(renderer)
                    } else {
                        SurfaceViewRtcTarget(surfaceView)
                    }
                } else if (holder is TextureViewHolder) {
                    TextureViewRtcTarget(holder.view)
                } else {
                    throw NoWhenBranchMatchedException()
                }
                // The target's scaling is set to aspect-fill, and the target is wrapped so that
                // the same type is enforced.
                val type = RendererCommon.ScalingType.SCALE_ASPECT_FILL
                target.setScalingType(type)
                val scaled = ScalingOverrideTarget(target, type)
                val id = canvas.userId
                eng.remoteSinks[id] = scaled
                val media = eng.engine
                media.remoteRenderers[id] = scaled
                // 已有此 user 的 track → 直接綁;否則先掛起等 track 進來
                val trackId = media.streamUsers.entries.firstOrNull { it.value == id }?.key
                if (trackId != null) {
                    media.mediaBackend?.addRenderTarget(trackId, scaled)
                    return
                }
                media.remoteViews[id] = scaled
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 內部:取消訂閱 / 進場 / 關閉
    // ─────────────────────────────────────────────────────────────────────────

    fun unsubscribeAll() {
        val eng = engine
        // With no engine the set is only cleared.
        for (id in subscribedUsers) {
            eng?.detachRenderer(id)
        }
        subscribedUsers.clear()
    }

    fun updatePublishState() {
        // For example, muted false with no accepted frame gives true; after an accepted frame it
        // gives false.
        val shouldMute = muted || !firstFrameSent
        val eng = engine
        eng?.runOnMainThread(HeldChangeAction(eng, shouldMute, 0))
    }

    /**
     * One reporter per session, built during construction; joinChannel installs it as each new
     * engine's listener.
     */
    val errorReporter = ErrorReporter(this@RtcSession)

    /** 離開頻道:取消訂閱、清掉 view、釋放 engine 參照並重置頻道狀態。 */
    fun leaveChannel() {
        // Without an engine, views, subscriptions and the joined flag are left unchanged.
        val eng = engine ?: return
        unsubscribeAll()
        viewsByUser.clear()
        // The listener registration is disposed before the engine's shutdown tasks run.
        disposable?.dispose()
        disposable = null
        // The same pair of shutdown tasks, in the same order, is used when declare fails in
        // joinChannel.
        eng.runOnMainThread(SessionTask3(eng, 2))
        eng.runOnMainThread(SessionTask3(eng, 5))
        // channelName is not cleared here.
        engine = null
        vhost = null
        joined = false
        timeoutEnabled = false
        timeoutMillis = 0L
    }

    companion object {

        @JvmStatic
        fun phaseCode(session: RtcSession, phase: ConnectionPhase): Long {
            // Ordinals 0 to 6 map to the same number; any further ConnectionPhase constant throws
            // NoWhenBranchMatchedException.
            return when (phase.ordinal) {
                0 -> 0L
                1 -> 1L
                2 -> 2L
                3 -> 3L
                4 -> 4L
                5 -> 5L
                6 -> 6L
                else -> throw NoWhenBranchMatchedException()
            }
        }

        /** 逐列把一個 YUV 平面複製到緊密排列的 [dst],去掉 row/pixel stride。 */
        @JvmStatic
        fun copyPlane(
            src: ByteBuffer,
            srcRowStride: Int,
            dst: ByteBuffer,
            pixelStride: Int,
            dstRowStride: Int,
            width: Int,
            height: Int
        ) {
            val row = ByteArray(width)
            // clear resets position to 0 and limit to capacity before writing.
            dst.clear()
            for (y in 0 until height) {
                // With a pixelStride of 1 the row is contiguous and is read in one bulk get.
                if (pixelStride == 1) {
                    src.position(y * srcRowStride)
                    src.get(row, 0, width)
                } else {
                    val rowStart = y * srcRowStride
                    for (x in 0 until width) {
                        // Absolute get leaves src's position unchanged. With pixelStride 2 and
                        // width 3 it reads offsets rowStart, rowStart+2 and rowStart+4.
                        row[x] = src.get(x * pixelStride + rowStart)
                    }
                }
                dst.position(y * dstRowStride)
                dst.put(row, 0, width)
            }
            dst.position(0)
            // The limit marks exactly the written bytes; dstRowStride 4 with height 2 gives a
            // limit of 8.
            dst.limit(dstRowStride * height)
        }

        @JvmStatic
        fun decodeToken(token: String): List<String>? {
            val decoded: String = try {
                // Malformed Base64 throws IllegalArgumentException, which becomes a null result.
                String(Base64.decode(token, Base64.DEFAULT), Charsets.UTF_8)
            } catch (e: IllegalArgumentException) {
                return null
            }
            val parts = decoded.split('|')
            // "v|c|u|1|1|s" passes with six parts, and "v|c|u|1|1|" also passes with an empty last
            // field. "|c|u|1|1|s" is rejected because the vhost is empty.
            if (parts.size != 6 || parts[0].isEmpty()) return null
            return parts
        }
    }
}
