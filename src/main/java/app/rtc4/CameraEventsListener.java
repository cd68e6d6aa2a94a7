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

    /**
     * Closing and opening change no reported state.
     */
    @Override
    public final void onCameraClosed() {}

    /**
     * A disconnect always reports DEVICE_BUSY rather than mapping a message.
     */
    @Override
    public final void onCameraDisconnected() {
        WhipHelper.logInfo("RtcCallCore", "Camera disconnected");
        RtcCallCore.reportState(CallState.FAILED, CallErrorCode.DEVICE_BUSY, callCore);
        RtcCallCore.runOnSignalingThread(callCore, "disconnected");
    }

    @Override
    public final void onCameraError(String message) {
        WhipHelper.logWarn("RtcCallCore", "Camera error: " + message);
        RtcCallCore.reportState(CallState.FAILED, callCore.mapCaptureError(message), callCore);
        // A null message becomes "unknown", since String.concat(null) would throw.
        RtcCallCore.runOnSignalingThread(callCore, "error:".concat(message == null ? "unknown" : message));
    }

    @Override
    public final void onCameraFreezed(String message) {
        Logger2.logError("Camera freezed: ", message, "RtcCallCore");
        RtcCallCore.reportState(CallState.FAILED, callCore.mapCaptureError(message), callCore);
        RtcCallCore.runOnSignalingThread(callCore, "freezed");
    }

    @Override
    public final void onCameraOpening(String cameraName) {}

    @Override
    public final void onFirstFrameAvailable() {
        // The first frame counts as CAPTURING only while the camera is enabled.
        if (callCore.cameraEnabled) {
            RtcCallCore.reportState(CallState.CAPTURING, CallErrorCode.OK, callCore);
        }
    }
}
