/*
 * Runs the claim, start and stop steps of a local video capture as Boolean actions. Mode 0 claims
 * screenCaptureIntent by compare-and-set from null. Modes 1 and 2 act only while the engine's
 * videoSource is still the attempt's expectedSource and the slot still names this attempt, so an
 * outdated attempt cannot disturb a newer one. Mode 2 picks a capturer, writes shared capture
 * fields on attempt.call and starts capture only if it is not already running.
 */
package app.rtc4

import app.rtc3.CallErrorCode
import app.rtc3.CallState
import app.internal.MultiHolder
import org.webrtc.CameraVideoCapturer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer

/**
 * 视频采集输入交给连接队列执行的动作，按 `mode` 区分：
 * 0 占用采集槽位，1 停止采集并关闭视频轨道，2 启动摄像头采集。
 *
 * 返回值表示该动作是否成功。
 */
internal class CaptureStartAction : () -> Boolean {
    private val mode: Int
    private val engine: RtcCallCore
    private val attempt: VideoInputController

    /**
     * This constructor takes an explicit mode; CaptureResultCallback uses it with mode 2.
     */
    constructor(attempt: VideoInputController, engine: RtcCallCore, mode: Int) {
        this.mode = mode
        this.attempt = attempt
        this.engine = engine
    }

    /**
     * The engine-then-attempt parameter order fixes mode 1.
     */
    constructor(engine: RtcCallCore, attempt: VideoInputController) {
        mode = 1
        this.engine = engine
        this.attempt = attempt
    }

    override fun invoke(): Boolean {
        when (mode) {
            0 -> {
                // The compare-and-set from null comes last, so the slot is claimed only after
                // every other check passes; if any attempt already holds the slot, the result is
                // false.
                if (!attempt.stopped.get() && engine.joined.get() &&
                    engine.videoSource === attempt.expectedSource &&
                    engine.screenCaptureIntent.compareAndSet(null, attempt)
                ) {
                    return true
                }
                return false
            }

            1 -> {
                // If the source changed or another attempt owns the slot, nothing is stopped and
                // the result is still true.
                if (engine.videoSource === attempt.expectedSource && engine.screenCaptureIntent.get() === attempt) {
                    val activeCapturer = engine.capturer
                    val capturer =
                        attempt.capturer ?: if (activeCapturer is CameraVideoCapturer) activeCapturer else null
                    // A failed stop returns false before captureRunning or the track is touched,
                    // so that state stays as it was.
                    if (capturer != null && !engine.stopCaptureAndWait(capturer)) {
                        return false
                    }
                    engine.captureRunning = false
                    engine.videoTrack?.setEnabled(false)
                }
                return true
            }

            else -> {
                // These checks repeat the claim conditions because the attempt may have been
                // stopped or superseded between the claim and this run.
                if (attempt.stopped.get() || !engine.joined.get()) {
                    return false
                }
                if (engine.videoSource !== attempt.expectedSource) {
                    return false
                }
                if (engine.screenCaptureIntent.get() !== attempt) {
                    return false
                }
                // From here on, the work uses attempt.call as the core rather than engine.
                val core = attempt.call
                if (!core.hasCameraPermission()) {
                    core.setLocalVideoState(CallState.FAILED, CallErrorCode.NO_PERMISSION)
                    return false
                }
                val current = core.capturer
                // 依次复用当前、待用或预热的采集器，都没有时才新建摄像头采集器。
                val capturer: VideoCapturer = (if (current is CameraVideoCapturer) current else null)
                    ?: core.pendingCapturer
                    ?: core.savedCameraCapturer
                    ?: core.createCameraCapturer(
                        core.cameraEnumerator(),
                        core.cameraFacing,
                        CameraEventsListener(core),
                    )
                    ?: run {
                        // When no capturer can be reused or created, the video state becomes
                        // FAILED with CAPTURE_FAILURE before any capture field has been changed.
                        core.setLocalVideoState(CallState.FAILED, CallErrorCode.CAPTURE_FAILURE)
                        return false
                    }
                // The pending and saved references are cleared once the capturer is taken, so a
                // later start does not offer the same instance again.
                attempt.capturer = capturer
                core.pendingCapturer = null
                core.savedCameraCapturer = null
                core.capturer = capturer
                core.resetCaptureProfile()
                // A capturer that is already running is kept as it is; only the track state, media
                // paths and sender policies below are refreshed.
                if (!core.captureRunning) {
                    attempt.expectedSource.setIsScreencast(false)
                    attempt.expectedSource.adaptOutputFormat(core.captureWidth, core.captureHeight, core.captureFps)
                    // A released helper is replaced before initialize; if the replacement returns
                    // null, the start fails with CAPTURE_FAILURE.
                    val helper: SurfaceTextureHelper = if (core.helperReleased) {
                        core.replaceSurfaceHelper("camera") ?: run {
                            core.setLocalVideoState(CallState.FAILED, CallErrorCode.CAPTURE_FAILURE)
                            return false
                        }
                    } else {
                        // requireNotNull throws IllegalArgumentException if the helper has not
                        // been released yet is missing.
                        requireNotNull(core.surfaceHelper)
                    }
                    val capturerObserver = attempt.expectedSource.capturerObserver
                    capturer.initialize(
                        helper,
                        core.appContext,
                        MultiHolder(capturerObserver, FrameTap { frame -> core.dispatchRenderObservers(frame, core.config.userId) }),
                    )
                    core.startCapture()
                    core.bindFrameObservers()
                }
                // The track is enabled only if startCapture left captureRunning true.
                core.videoTrack?.setEnabled(core.captureRunning)
                core.refreshMediaPaths()
                core.refreshSenderPolicies()
                // If the attempt was stopped during the start, this reports false even though
                // capture may be running.
                return core.captureRunning && !attempt.stopped.get()
            }
        }
    }
}
