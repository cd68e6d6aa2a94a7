/*
 * Runs one deferred call event, with kind choosing the branch and value carrying either a reason
 * text or a peer id. Kinds 0 and 2, and any kind above 3, only forward the value to the call's
 * listener. Kind 1 pushes the call's audio and video flags into the listener's RtcSession, and
 * kind 3 restarts a camera capturer. The owner's fields are read only when run executes, so the
 * task sees the call's state at that moment, not at construction.
 */
package app.rtc4;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.VideoCapturer;

import app.media3.PeerEventHandler;
import app.rtc3.WhipHelper;
import app.webrtc.capture.VideoSourceController;
import session.RtcSession;

/** Dispatches a capture or peer event of the call, selected by {@code kind}, for the given value. */
public final class CallActionTask implements Runnable {
    /**
     * Selects the branch: 0 reports capture state, 1 syncs session media, 2 reports a peer join, 3
     * restarts the camera, and anything else turns a peer's remote audio off.
     */
    public final int kind;
    public final RtcCallCore owner;
    /**
     * A reason text for kinds 0, 1 and 3, and a peer id for kind 2 and the default branch.
     */
    public final String value;

    public CallActionTask(RtcCallCore rtcCallCore, String value, int kind) {
        this.kind = kind;
        this.owner = rtcCallCore;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                String reason = this.value;
                RtcCallCore call = this.owner;
                call.listener.reportCaptureState(reason);
                return;
            }
            case 1: {
                String reason = this.value;
                RtcCallCore call = this.owner;
                PeerEventHandler appListener = call.listener;
                boolean audioEnabled = call.getAudioPublishEnabled();
                boolean videoEnabled = call.videoEnabled;
                RtcSession rtcSession = (RtcSession) appListener.session;
                // The whole sync is skipped when the listener's generation is no longer active in
                // the session, so an event from an older generation changes nothing.
                if (rtcSession.getGenerations().isActive(appListener.getGeneration())) {
                    rtcSession.setAudioPublishEnabled(audioEnabled);
                    rtcSession.setCameraEnabled(videoEnabled);
                    VideoSourceController videoSendGate = rtcSession.getVideoSourceController();
                    // The camera request goes to the video source controller only while it is not
                    // closed, and reconcile follows so the controller acts on the new request.
                    if (!videoSendGate.getClosed()) {
                        videoSendGate.setCameraRequested(videoEnabled);
                        videoSendGate.reconcile();
                    }
                    rtcSession.syncQoeMediaState();
                    // Posts a ReleaseTask with the same flags and reason to the session's main
                    // handler, so that part runs later on that handler instead of inline here.
                    rtcSession.mainHandler.post(new ReleaseTask(rtcSession, audioEnabled, videoEnabled, reason));
                }
                return;
            }
            case 2: {
                String peerId = this.value;
                RtcCallCore call = this.owner;
                call.listener.onPeerJoin(peerId);
                return;
            }
            case 3: {
                String reason = this.value;
                RtcCallCore call = this.owner;
                VideoCapturer videoCapturer = call.capturer;
                CameraVideoCapturer cameraVideoCapturer = videoCapturer instanceof CameraVideoCapturer ? (CameraVideoCapturer) videoCapturer : null;
                if (cameraVideoCapturer != null) {
                    try {
                        // A failing stop is ignored so that the start below is still attempted.
                        cameraVideoCapturer.stopCapture();
                    } catch (Exception ignored) {
                    }
                    try {
                        // Restarts at the call's stored width, height and fps. captureRunning
                        // becomes true if start returns and false if it throws.
                        cameraVideoCapturer.startCapture(call.captureWidth, call.captureHeight, call.captureFps);
                        call.captureRunning = true;
                        WhipHelper.logDebug("RtcCallCore", "Camera restarted after " + reason);
                        return;
                    } catch (Exception e) {
                        call.captureRunning = false;
                        WhipHelper.logWarn("RtcCallCore", "Failed to restart camera after " + reason + ": " + e.getMessage());
                        return;
                    }
                }
                // A capturer that is null or is not a CameraVideoCapturer is left alone.
                return;
            }
            default: {
                String peerId = this.value;
                RtcCallCore call = this.owner;
                // Turns off remote audio for the peer id held in value.
                call.listener.setRemoteAudio(peerId, false);
                return;
            }
        }
    }
}
