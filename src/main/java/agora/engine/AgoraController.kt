/*
 * Bridges an Agora RtcEngine to the app. initEngine creates one engine per controller that takes
 * external video, joinChannel hands the join to EngineTask on the main thread, and
 * consumeDirectByteBuffer repacks CameraX YUV_420_888 frames into I420 buffers and pushes them
 * into that engine. Remote views are attached and detached per uid, and RtcEventHandler turns
 * engine callbacks into events posted back through runOnMainThread. The engine field is the shared
 * state: it stays null until initEngine runs, and every engine call here does nothing while it is
 * null, so initEngine must come first.
 */
package agora.engine

import android.content.Context
import android.graphics.ImageFormat
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import androidx.camera.core.ImageProxy
import app.call.ui.FrameSink
import app.call.ui.ViewSink
import app.call.ui2.MainThreadRunner
import app.channel2.JoinChannelRequest
import app.channel2.MessengerCodecHolder
import app.channel2.RtcApiHolder
import app.rtc3.DeferredAction
import io.agora.base.JavaI420Buffer
import io.agora.base.VideoFrame
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig
import io.agora.rtc2.video.VideoCanvas
import io.flutter.plugin.common.BinaryMessenger
import java.lang.ref.WeakReference
import java.nio.Buffer
import java.nio.ByteBuffer
import tasks.InvokeRunnable

@Suppress("DEPRECATION")
class AgoraController(
    context: Context,
    messenger: BinaryMessenger,
) : RtcApiHolder, FrameSink, ViewSink {

    /**
     * The application context is kept rather than the passed one, so the controller does not hold
     * on to an Activity; RtcEngine.create and logAudioState both read it.
     */
    val context = context.applicationContext
    val messenger = MessengerCodecHolder(messenger)
    /**
     * Every runOnMainThread call posts through this handler, so work queued from engine callback
     * threads runs on the main looper in posting order.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    @JvmField var engine: RtcEngine? = null
    /**
     * Weak, so the provider can be collected. leaveChannel tells it only if it is still alive.
     */
    var callbackRef: WeakReference<CallbackHolder>? = null
    /**
     * One handler per controller, built before the engine exists and handed to RtcEngineConfig in
     * initEngine.
     */
    private val eventHandler = RtcEventHandler(this)

    companion object {
        // Reads the current audio routing state; the values are not used.
        fun logAudioState(controller: AgoraController) {
            val audioManager = controller.context.getSystemService(Context.AUDIO_SERVICE)
                as? AudioManager
                ?: return

            // AudioManager.communicationDevice exists only from Android 12 (API 31), so older
            // devices skip this read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val communicationDeviceLabel = audioManager.communicationDevice?.let { device ->
                    "${device.type}/${device.productName}"
                }
            }

            val speakerphoneOn = audioManager.isSpeakerphoneOn
            val mode = audioManager.mode
            val streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
            val maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
            val microphoneMuted = audioManager.isMicrophoneMute
        }

        // Copies one image plane row by row into the destination. Rows start at row * srcRowStride
        // in the source and row * dstRowStride in the destination; with pixel stride 1 a row is
        // one bulk read, otherwise every pixelStride-th byte is picked, e.g. stride 2 and width 3
        // read rowStart, rowStart+2 and rowStart+4. Both buffers' positions are moved.
        private fun copyPlane(
            src: ByteBuffer,
            srcRowStride: Int,
            dst: ByteBuffer,
            srcPixelStride: Int,
            dstRowStride: Int,
            width: Int,
            height: Int,
        ) {
            // The row buffer is sized to width, so padding bytes past width in each source row are
            // never copied.
            val line = ByteArray(width)
            for (row in 0 until height) {
                if (srcPixelStride == 1) {
                    (src as Buffer).position(row * srcRowStride)
                    src.get(line, 0, width)
                } else {
                    val rowStart = row * srcRowStride
                    for (col in 0 until width) {
                        line[col] = src.get(rowStart + col * srcPixelStride)
                    }
                }
                (dst as Buffer).position(row * dstRowStride)
                dst.put(line, 0, width)
            }
        }
    }

    fun leaveChannel() {
        MainThreadRunner.postReason(
            "\u5df2\u547c\u53eb\u96e2\u958b\u983b\u9053",
        )

        // The engine leaves first, then the callback holder is told, but only if it has not been
        // collected; with no engine only the holder is told.
        engine?.leaveChannel()
        callbackRef?.get()?.leaveChannel()
    }

    override fun muteLocalVideo(mute: Boolean) {
        engine?.muteLocalVideoStream(mute)
    }

    override fun setRemoteView(uid: Long, view: TextureView) {
        // Uids of zero or below are ignored. toUInt().toInt() keeps the low 32 bits, so 3000000000
        // reaches the engine as -1294967296, the same bits read as an unsigned uid.
        if (uid <= 0L) return
        engine?.setupRemoteVideo(
            VideoCanvas(
                view,
                1,
                uid.toUInt().toInt(),
            ),
        )
        System.identityHashCode(view)
    }

    override fun removeRemoteView(uid: Long) {
        if (uid <= 0L) return
        // A null view in the canvas detaches whatever view this uid had.
        engine?.setupRemoteVideo(
            VideoCanvas(
                null,
                1,
                uid.toUInt().toInt(),
            ),
        )
    }

    override fun consumeDirectByteBuffer(image: ImageProxy) {
        // Frames are dropped when no engine exists yet or the image is not YUV_420_888, the only
        // layout the three plane copies below handle.
        val rtcEngine = engine ?: return
        if (image.format != ImageFormat.YUV_420_888) {
            return
        }

        val w = image.width
        val h = image.height
        val i420 = JavaI420Buffer.allocate(w, h)
        val planes = image.planes
        // Chroma planes are half size rounded up, so an odd 5x3 frame gives 3x2 U and V planes.
        val uvW = (w + 1) / 2
        val uvH = (h + 1) / 2

        copyPlane(
            src = planes[0].buffer,
            srcRowStride = planes[0].rowStride,
            dst = i420.dataY,
            srcPixelStride = planes[0].pixelStride,
            dstRowStride = i420.strideY,
            width = w,
            height = h,
        )

        copyPlane(
            src = planes[1].buffer,
            srcRowStride = planes[1].rowStride,
            dst = i420.dataU,
            srcPixelStride = planes[1].pixelStride,
            dstRowStride = i420.strideU,
            width = uvW,
            height = uvH,
        )

        copyPlane(
            src = planes[2].buffer,
            srcRowStride = planes[2].rowStride,
            dst = i420.dataV,
            srcPixelStride = planes[2].pixelStride,
            dstRowStride = i420.strideV,
            width = uvW,
            height = uvH,
        )

        // Rotation and timestamp come from the CameraX image info; the pixels themselves are not
        // rotated here.
        rtcEngine.pushExternalVideoFrame(
            VideoFrame(
                i420,
                image.imageInfo.rotationDegrees,
                image.imageInfo.timestamp,
            ),
        )

        // Released only after pushExternalVideoFrame returns, so the I420 data stays valid for the
        // whole push.
        i420.release()
    }

    fun initEngine(appId: String) {
        // The id is trimmed and checked before the existing-engine test, so a blank id such as "
        // " throws IllegalArgumentException even when an engine already exists.
        val trimmedAppId = appId.trim()
        require(trimmedAppId.isNotEmpty()) { "Agora app id is empty" }

        // A second call keeps the first engine, even when given a different app id.
        if (engine != null) {
            return
        }

        engine = RtcEngine.create(
            RtcEngineConfig().apply {
                mContext = context
                mAppId = trimmedAppId
                mEventHandler = eventHandler
                mChannelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING
            },
        ).also { rtcEngine ->
            rtcEngine.enableVideo()
            // Video comes from consumeDirectByteBuffer as I420 VideoFrame objects, not from the engine's
            // own camera.
            rtcEngine.setExternalVideoSource(
                true,
                false,
                Constants.ExternalVideoSourceType.VIDEO_FRAME,
            )
        }
    }

    fun joinChannel(request: JoinChannelRequest) {
        // Fixed options: broadcaster role in live broadcasting, publishing camera and microphone,
        // and subscribing to all remote audio and video.
        val mediaOptions = ChannelMediaOptions().apply {
            channelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING
            clientRoleType = Constants.CLIENT_ROLE_BROADCASTER
            publishCameraTrack = true
            publishMicrophoneTrack = true
            autoSubscribeAudio = true
            autoSubscribeVideo = true
        }

        // Without an engine the join is skipped silently and no rejection event is raised.
        val rtcEngine = engine ?: return

        // The join runs later on the main thread inside EngineTask, so this method returns before
        // RtcEngine.joinChannel is called; a failed join comes back as a JoinChannelRejectedEvent.
        MainThreadRunner.runOnMainThread(
            DeferredAction(
                "\u9032\u983b\u9053",
                EngineTask(
                    request,
                    rtcEngine,
                    mediaOptions,
                    this,
                ),
            ),
        )
    }

    /**
     * Queues the action and returns at once; whatever the action returns is not passed back to the
     * caller.
     */
    fun runOnMainThread(action: () -> Any?) {
        mainHandler.post(InvokeRunnable(action, 4))
    }
}
