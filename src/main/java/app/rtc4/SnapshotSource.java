/*
 * Wraps a capture.SnapshotSource so that each snapshot reports source health as judged by the
 * owning RtcSession. It takes the delegate's snapshot and copies every field unchanged except the
 * health flag. That flag is true only while the session is live and still bound to this wrapper's
 * generation.
 */
package app.rtc4;

import app.rtc3.ErrorReason;
import capture.ScreenBackendSnapshot;
import app.webrtc.capture.EntryState;
import pipeline.SourceEntry;
import session.RtcSession;

public final class SnapshotSource implements capture.SnapshotSource {
    public final Object generation;
    public final capture.SnapshotSource delegate;
    public final RtcSession owner;
    public final Object generationKey;

    public SnapshotSource(Object generation, capture.SnapshotSource delegate, RtcSession owner) {
        this.generation = generation;
        this.delegate = delegate;
        this.owner = owner;
        this.generationKey = generation;
    }

    @Override
    public final ScreenBackendSnapshot snapshot() {
        ScreenBackendSnapshot snapshot = this.delegate.snapshot();
        boolean sourceHealthy;
        // A healthy result needs four things: the session is not disposed, its screen capture data
        // is the same object (==) as the generation given at construction, the video source
        // controller is open and has a graph, and the controller's entry is not QUARANTINED. A
        // wrapper from an older capture therefore reports unhealthy once the screen capture data
        // is replaced.
        if (!this.owner.getDisposed() && this.owner.getScreenCaptureData() == this.generation && !this.owner.getVideoSourceController().getClosed() && this.owner.getVideoSourceController().getGraph() != null) {
            SourceEntry entry = this.owner.getVideoSourceController().getMeta();
            EntryState state = null;
            // A missing entry leaves state null, and null counts as healthy here.
            if (entry != null) {
                EntryState entryState = (EntryState) entry.state;
                state = entryState;
            }
            if (state != EntryState.QUARANTINED) {
                sourceHealthy = true;
            } else {
                sourceHealthy = false;
            }
        } else {
            sourceHealthy = false;
        }
        boolean videoActive;
        boolean audioActive;
        boolean firstFrame;
        Integer width;
        Integer height;
        Integer fps;
        ErrorReason error;
        ErrorReason audioError;
        ErrorReason cameraRestoreError;
        videoActive = snapshot.videoActive;
        audioActive = snapshot.audioActive;
        firstFrame = snapshot.firstFrame;
        width = snapshot.width;
        height = snapshot.height;
        fps = snapshot.fps;
        error = snapshot.error;
        audioError = snapshot.audioError;
        cameraRestoreError = snapshot.cameraRestoreError;
        return new ScreenBackendSnapshot(videoActive, audioActive, firstFrame, width, height, fps, error, audioError, sourceHealthy, cameraRestoreError);
    }
}
