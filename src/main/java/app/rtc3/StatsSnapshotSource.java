/*
 * Builds a ScreenBackendSnapshot of screen-capture state from one of two sources chosen by kind:
 * kind 0 reads a WhipClient, any other kind an RtcCallCore. For a group call the core delegates to
 * its publisher's WhipClient through a kind 0 source. In each snapshot, size and frame rate are
 * filled only while capture is running, and frames are reported only when the capturer has counted
 * at least one.
 */
package app.rtc3;

import app.rtc4.RoomPublishController;
import app.rtc4.RtcCallCore;
import app.p2p.P2pExecutorState;
import app.webrtc.capture.ExternalVideoCapturer;
import capture.ConnectionState;
import capture.ScreenBackendSnapshot;
import capture.SnapshotSource;
import org.webrtc.ScreenCapturerAndroid;

public final class StatsSnapshotSource implements SnapshotSource {
    public final int kind;
    public final Object source;

    public StatsSnapshotSource(Object source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public ScreenBackendSnapshot snapshot() {
        int kind = this.kind;
        Object source = this.source;
        boolean hasFrames = false;
        boolean coreHasFrames = true;
        if (kind == 0) {
            WhipClient room = (WhipClient) source;
            ScreenCapturerAndroid screenCapturerAndroid = room.screenCapturer;
            if (screenCapturerAndroid == null) {
                screenCapturerAndroid = null;
            }
            // Capture counts as running only when screen sharing and capture are both active and a
            // capturer exists.
            boolean capturing = room.screenShareActive && room.captureActive && screenCapturerAndroid != null;
            if (capturing) {
                long frames = screenCapturerAndroid != null ? screenCapturerAndroid.getNumCapturedFrames() : 0L;
                room.getClass();
                hasFrames = (capturing ? true : false) && frames > 0;
            }
            // The boolean after the two nulls is true only when a video source exists, no failure
            // reason is set, the capturer is not an ExternalVideoCapturer, the capture executor is
            // not shut down, and the client is not quarantined.
            return new ScreenBackendSnapshot(capturing, false, hasFrames, capturing ? room.captureWidth : null, capturing ? room.captureHeight : null, capturing ? room.captureFps : null, null, null, room.videoSource != null && room.captureFailureReason == null && !(room.videoCapturer instanceof ExternalVideoCapturer) && !room.captureExecutor.isShutdown() && !room.quarantined.get(), room.captureFailure);
        }
        RtcCallCore core = (RtcCallCore) source;
        if (core.isGroup()) {
            RoomPublishController roomPublishController = core.groupSession;
            WhipClient groupClient = roomPublishController != null ? roomPublishController.publisher : null;
            ScreenBackendSnapshot groupSnapshot = groupClient != null ? new StatsSnapshotSource(groupClient, 0).snapshot() : null;
            // With no group session or no publisher, returns a snapshot with every flag false and
            // every value null.
            return groupSnapshot == null ? new ScreenBackendSnapshot(false, false, false, null, null, null, null, null, false, null) : groupSnapshot;
        }
        ScreenCapturerAndroid coreCapturer = core.screenCapturer;
        ScreenCapturerAndroid screenCapturer = coreCapturer != null ? coreCapturer : null;
        boolean coreCapturing = core.captureRunning && screenCapturer != null;
        if (coreCapturing) {
            long frames = screenCapturer != null ? screenCapturer.getNumCapturedFrames() : 0L;
            core.getClass();
            if (!((coreCapturing ? true : false) && frames > 0)) {
                coreHasFrames = false;
            }
        } else {
            coreHasFrames = false;
        }
        // For a non-group call, that boolean instead needs the call joined, a video source, no
        // blocked reason, no pending screen capture and an OPEN p2p executor.
        return new ScreenBackendSnapshot(coreCapturing, false, coreHasFrames, coreCapturing ? core.captureWidth : null, coreCapturing ? core.captureHeight : null, coreCapturing ? core.captureFps : null, null, null, core.joined.get() && core.videoSource != null && core.captureBlockedReason == null && !core.isScreenCapturePending() && core.p2pExecutor().state == P2pExecutorState.OPEN, core.getPublishFailure());
    }
}
