/*
 * Forwards camera capturer events to the call core. Disconnect, error and freeze each mark capture
 * FAILED with a reason and then queue a CallActionTask on the core's executor. The first frame
 * marks capture CAPTURING only while video is enabled. Opening and closing events are ignored.
 */
package app.rtc4;

import org.webrtc.CameraVideoCapturer;
import app.rtc3.CallState;
import app.rtc3.CallErrorCode;
import app.rtc3.WhipHelper;
import util.Logger2;

public final class CameraEventsListener implements CameraVideoCapturer.CameraEventsHandler {

    public final RtcCallCore callCore;

    public CameraEventsListener(RtcCallCore callCore) {
        this.callCore = callCore;
    }

    @Override
    public final void onCameraClosed() {}

    @Override
    public final void onCameraDisconnected() {
        WhipHelper.logInfo("RtcCallCore", "Camera disconnected");
        callCore.onCaptureStateChanged(CallState.FAILED, CallErrorCode.DEVICE_BUSY);
        // The FAILED state is reported on the calling thread before the follow-up action is handed
        // to the executor, so state listeners see it first.
        callCore.executor.execute(new CallActionTask(callCore, "disconnected", 3));
    }

    @Override
    public final void onCameraError(String message) {
        WhipHelper.logWarn("RtcCallCore", "Camera error: " + message);
        callCore.onCaptureStateChanged(CallState.FAILED, callCore.captureFailureReason(message));
        // A null message becomes "unknown", giving "error:unknown"; passing null to concat would
        // throw.
        callCore.executor.execute(new CallActionTask(callCore, "error:".concat(message == null ? "unknown" : message), 3));
    }

    @Override
    public final void onCameraFreezed(String message) {
        Logger2.logError("Camera freezed: ", message, "RtcCallCore");
        callCore.onCaptureStateChanged(CallState.FAILED, callCore.captureFailureReason(message));
        callCore.executor.execute(new CallActionTask(callCore, "freezed", 3));
    }

    @Override
    public final void onCameraOpening(String cameraName) {}

    @Override
    public final void onFirstFrameAvailable() {
        // Skips frames that arrive while video is disabled, so CAPTURING is not reported after
        // video was turned off.
        if (callCore.videoEnabled) {
            callCore.onCaptureStateChanged(CallState.CAPTURING, CallErrorCode.OK);
        }
    }
}
