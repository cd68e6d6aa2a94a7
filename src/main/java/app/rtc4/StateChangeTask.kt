/*
 * Runnable that reacts to a local capture state change in one of two modes, chosen by the
 * constructor. The secondary constructor, which takes call first, sets mode 0. That mode forwards
 * state and reason to the listener only while the listener's generation is active and the
 * session's actual video source is not EXTERNAL. The primary constructor keeps mode 1, which sends
 * camera media-state updates on failure and on recovery.
 */
package app.rtc4

import app.rtc3.CallErrorCode
import app.rtc3.CallState
import app.rtc3.WhipHelper
import app.webrtc.capture.FrameSource2
import render.SqlCallHandler
import session.RtcSession

class StateChangeTask(
    val state: CallState,
    val reason: CallErrorCode,
    val call: RtcCallCore
) : Runnable {
    // 0 forwards the capture state to the session; otherwise tracks camera failure and recovery
    var mode: Int = 1
        private set

    constructor(call: RtcCallCore, state: CallState, reason: CallErrorCode) : this(
        state, reason, call
    ) {
        mode = 0
    }

    public override fun run() {
        when (mode) {
            0 -> {
                val session = call.listener.session as RtcSession
                if (session.generations.isActive(call.listener.generation)) {
                    if (session.videoSourceController.buildStatus().actualSource != FrameSource2.EXTERNAL) {
                        call.listener.onLocalVideoStateChanged(state, reason)
                    }
                }
            }
            else -> {
                if (state == CallState.FAILED) {
                    var offReason: VideoOffReason? = null
                    // Reason ordinals 0 and 1 give no off reason and 2 to 5 map to UNAVAILABLE.
                    // Any other ordinal also leaves null, so nothing is sent.
                    when (reason.ordinal) {
                        0, 1 -> Unit
                        2, 3, 4, 5 -> offReason = VideoOffReason.UNAVAILABLE
                    }
                    // Because of short-circuiting, the stored reason is only swapped while camera
                    // video is publishing. The identity check sends a media state only when the
                    // stored reason changes, so a repeated FAILED with the same reason sends once.
                    if (offReason != null && call.isVideoPublishing() && call.videoSourceType == VideoSource2.CAMERA && call.videoOffReason.getAndSet(
                            offReason
                        ) !== offReason
                    ) {
                        call.sendMediaState(
                            null, false, VideoSource2.CAMERA, offReason
                        )
                    }
                } else if (state == CallState.CAPTURING && reason == CallErrorCode.OK) {
                    // On CAPTURING with OK, the stored reason is cleared even when not publishing
                    // or not on camera. A "video on" state goes out only if a reason was stored,
                    // so FAILED followed by CAPTURING/OK sends off and then on.
                    val andSet = call.videoOffReason.getAndSet(null)
                    if (andSet != null && call.isVideoPublishing() && call.videoSourceType == VideoSource2.CAMERA) {
                        WhipHelper.logDebug(
                            "RtcCallCore",
                            "Camera recovered from " + java.util.Objects.toString(
                                andSet
                            )
                        )
                        call.sendMediaState(
                            null, true, VideoSource2.CAMERA, null
                        )
                    }
                }
            }
        }
    }
}
