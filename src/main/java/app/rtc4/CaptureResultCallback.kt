/*
 * Continues or ends a video capture start after an earlier step reports its Boolean result, and
 * hands exactly one outcome on to the wrapped callback. Mode 0 stops if the attempt has failed or
 * been stopped. Otherwise it hands camera starts to the P2P executor as CaptureStartAction mode 2
 * and lets external inputs start themselves. Mode 1 gives up the screenCaptureIntent slot only
 * when this attempt still holds it.
 */
package app.rtc4

import app.webrtc.capture.FrameSource2

/**
 * 视频采集输入的结果回调，按 `mode` 区分：
 * 0 占用采集槽位后按输入类型继续启动，1 动作成功后释放本次占用的采集槽位。
 *
 * 两种情况最终都把结果交给 `callback`。
 */
class CaptureResultCallback : (Boolean) -> Unit {
    private val mode: Int
    private val engine: RtcCallCore
    private val attempt: VideoInputController
    private val callback: (Boolean) -> Unit

    /**
     * The parameter order chooses the mode: attempt first gives mode 0, engine first gives mode 1.
     */
    constructor(attempt: VideoInputController, callback: (Boolean) -> Unit, engine: RtcCallCore) {
        mode = 0
        this.attempt = attempt
        this.callback = callback
        this.engine = engine
    }

    constructor(engine: RtcCallCore, attempt: VideoInputController, callback: (Boolean) -> Unit) {
        mode = 1
        this.engine = engine
        this.attempt = attempt
        this.callback = callback
    }

    override fun invoke(success: Boolean) {
        when (mode) {
            0 -> {
                // If the earlier step failed, or the attempt was stopped in the meantime, the
                // chain ends with false and the input is left alone.
                if (!success || attempt.stopped.get()) {
                    callback(false)
                    return
                }
                // Only CAMERA and EXTERNAL inputs go on; NONE and other types report false.
                when (attempt.inputType) {
                    FrameSource2.NONE -> {
                        callback(false)
                    }

                    FrameSource2.CAMERA -> {
                        // Starts through the P2P executor with the mode 2 action;
                        // completeOnCore passes the outcome to callback.
                        engine.completeOnCore(
                            engine.p2pExecutor().submit(CaptureStartAction(attempt, engine, 2)),
                            callback,
                        )
                    }

                    FrameSource2.EXTERNAL -> {
                        // The !! throws if an EXTERNAL attempt has no input; otherwise the input
                        // reports its own start result straight to callback.
                        attempt.input!!.start(callback)
                    }

                    else -> {
                        callback(false)
                    }
                }
            }

            else -> {
                if (success) {
                    // compareAndSet clears the slot only while this attempt still owns it, so a
                    // newer attempt's claim stays intact; after a failure the slot stays held.
                    engine.screenCaptureIntent.compareAndSet(attempt, null)
                }
                callback(success)
            }
        }
    }
}
