/*
 * Translates WebRTC camera capturer callbacks into WhipClient actions. Each failure callback first
 * reports FAILED with an error code through the client's failureCallback. Then, only while the
 * client is active, it asks the client to restart capture, and disconnects and timeouts may also
 * request a Camera2 fallback before that restart. The first-frame callback records the
 * elapsed-realtime time in resetEpoch and reports CAPTURING with OK.
 */
package app.rtc3;

import android.os.SystemClock;
import util.Logger2;
import org.webrtc.CameraVideoCapturer;

public final class CameraEventsListener implements CameraVideoCapturer.CameraEventsHandler {
    public final WhipClient client;

    public CameraEventsListener(WhipClient whepClient) {
        client = whepClient;
    }

    @Override
    public void onCameraClosed() {
    }

    @Override
    public void onCameraDisconnected() {
        // The callback fires before the activity check, so the disconnect is reported even when
        // the client is no longer active.
        WhipHelper.logEvent("WhipClient", "Camera disconnected");
        WhipClient whepClient = client;
        kotlin.jvm.functions.Function2 callback = whepClient.failureCallback;
        if (callback != null) {
            callback.invoke(CallState.FAILED, CallErrorCode.DEVICE_BUSY);
        }

        if (!whepClient.isActive()) {
            return;
        }

        if (client.hadCaptureError() && !client.cameraStopped) {
            long delta = SystemClock.elapsedRealtime() - client.lastRestartMs;
            // Example: with lastRestartMs 10000, now 12000 and readTimeoutMs 5000, delta is 2000
            // and the fallback is requested. A negative delta, or one above the timeout, skips the
            // fallback, and the restart below runs either way.
            if (0L <= delta && delta <= client.readTimeoutMs) {
                client.requestCamera2Fallback("disconnect_after_error");
            }
        }

        client.restartCapture("disconnected");
    }

    @Override
    public void onCameraError(String message) {
        WhipHelper.logWarning("WhipClient", "Camera error: " + message);

        WhipClient whepClient = client;
        kotlin.jvm.functions.Function2 callback = whepClient.failureCallback;
        if (callback != null) {
            callback.invoke(CallState.FAILED, whepClient.classifyCameraError(message));
        }

        if (!client.isActive()) {
            return;
        }

        // A timeout marks the client as restarting and asks for the Camera2 fallback, but still
        // falls through to the normal error handling and restart.
        if (WhipClient.isCameraTimeoutError(message)) {
            client.restarting = true;
            client.requestCamera2Fallback("camera_open_timeout");
        }

        WhipClient.onCameraError(client, message);
        // A null message becomes "error:unknown" in the restart reason.
        client.restartCapture("error:" + (message == null ? "unknown" : message));
    }

    @Override
    public void onCameraFreezed(String message) {
        Logger2.logConcat("Camera freezed: ", message, "WhipClient");
        WhipClient whepClient = client;
        kotlin.jvm.functions.Function2 callback = whepClient.failureCallback;
        if (callback != null) {
            callback.invoke(CallState.FAILED, whepClient.classifyCameraError(message));
        }

        if (!client.isActive()) {
            return;
        }

        WhipClient.onCameraError(client, message);
        client.restartCapture("freezed");
    }

    @Override
    public void onCameraOpening(String cameraName) {
    }

    @Override
    public void onFirstFrameAvailable() {
        WhipClient whepClient = client;
        whepClient.captureFrozen = true;
        whepClient.resetEpoch = SystemClock.elapsedRealtime();
        kotlin.jvm.functions.Function2 callback = whepClient.failureCallback;
        if (callback != null) {
            callback.invoke(CallState.CAPTURING, CallErrorCode.OK);
        }
    }
}
