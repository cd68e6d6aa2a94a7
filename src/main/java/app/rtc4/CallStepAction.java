/*
 * Runs one step of a call's capture or publish flow as a Kotlin Function0, chosen by kind and
 * applied to the owning RtcCallCore. Most steps call straight into the call or its listener. Kind
 * 1 tries an in-place camera format change before falling back to a full stop and start, kind 5
 * restarts capture only under guards, and kind 9 builds the media graph only for a joined call.
 * Kinds 4, 8, 10 and 11, and any kind above 11, all flush the listener's session.
 */
package app.rtc4;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.VideoCapturer;

import app.audio2.AudioBinding;
import app.rtc3.AudioRouteManager;
import capture.CaptureClosedException;
import capture.ScreenSession;
import kotlin.jvm.functions.Function0;
import kotlin.ResultKt;
import kotlin.Unit;
import util.Logger2;

/** Runs one step of the call's capture or publish flow, selected by {@code kind}. */
public final class CallStepAction implements Function0 {
    public final int kind;
    public final RtcCallCore owner;

    public CallStepAction(RtcCallCore rtcCallCore, int kind) {
        this.kind = kind;
        this.owner = rtcCallCore;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int kind = this.kind;
        RtcCallCore call = this.owner;
        // Every kind returns Unit except 3, which returns a new ScreenSession, and 6, which
        // returns a Boolean.
        switch (kind) {
            case 0:
                // Lowers the pending holder count by one, and the new count is discarded.
                call.pendingHolders.decrementAndGet();
                return Unit.INSTANCE;
            case 1: {
                Unit unit = Unit.INSTANCE;
                // The format change applies only while capture is running from the camera and no
                // screen capture is pending. Otherwise only the sender policy refresh below can
                // run.
                if (call.captureRunning && call.videoSourceType == VideoSource2.CAMERA && !call.isScreenCapturePending()) {
                    VideoCapturer activeCapturer = call.capturer;
                    if (activeCapturer instanceof CameraVideoCapturer) {
                        Object result;
                        try {
                            ((CameraVideoCapturer) activeCapturer).changeCaptureFormat(call.captureWidth, call.captureHeight, call.captureFps);
                            result = unit;
                        } catch (Throwable e) {
                            // Any Throwable becomes a Result failure, so the branch below can fall
                            // back to a full restart.
                            result = ResultKt.createFailure(e);
                        }
                        Throwable exception = result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null;
                        if (exception != null) {
                            Logger2.logConcat("changeCaptureFormat failed, restarting capture: ", exception.getMessage(), "RtcCallCore");
                        }
                        // On failure the capture is stopped and started again instead of being
                        // left in an unknown format.
                        if (result instanceof kotlin.Result.Failure) {
                            call.stopCapture();
                            call.startCapture();
                        }
                    } else {
                        // Capturers that are not camera capturers skip the format call and are
                        // restarted directly.
                        call.stopCapture();
                        call.startCapture();
                    }
                }
                // Sender policies are refreshed for non-group calls whether or not the capture
                // step ran.
                if (!call.isGroup()) {
                    call.refreshSenderPolicies();
                }
                return unit;
            }
            case 2:
                call.applyCaptureState();
                return Unit.INSTANCE;
            case 3:
                // Returns a new ScreenSession bound to a kind 0 CallCallback on this call.
                return new ScreenSession(new CallCallback(call, 0));
            case 4:
                call.listener.flushSession();
                return Unit.INSTANCE;
            case 5:
                // Restarts capture only for a joined call with video on, no screen capturer and no
                // capture block reason. In any other state nothing happens.
                if (call.joined.get() && call.videoEnabled && call.screenCapturer == null && call.captureBlockedReason == null) {
                    call.stopCapture();
                    call.startCapture();
                }
                return Unit.INSTANCE;
            case 6: {
                AudioBinding audioBinding = call.mediaFactory;
                // With no media factory, null is passed in place of the audio device module.
                return AudioRouteManager.readRoutedOutput(audioBinding != null ? audioBinding.audioDeviceModule : null);
            }
            case 7:
                call.rebuildVideoSettings();
                return Unit.INSTANCE;
            case 8:
                call.listener.flushSession();
                return Unit.INSTANCE;
            case 9:
                if (!call.joined.get()) {
                    // A call that is not joined throws CaptureClosedException, so the graph is not
                    // built for it.
                    throw new CaptureClosedException();
                }
                // The media graph is created before the capture state is applied to it.
                call.createMediaGraph();
                call.applyCaptureState();
                return Unit.INSTANCE;
            case 10:
                call.listener.flushSession();
                return Unit.INSTANCE;
            case 11:
                call.listener.flushSession();
                return Unit.INSTANCE;
            default:
                call.listener.flushSession();
                return Unit.INSTANCE;
        }
    }
}
