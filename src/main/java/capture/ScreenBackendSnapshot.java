package capture;

import app.rtc3.ErrorReason;

/**
 * Immutable state of a video capture backend: what is active, the capture format while capturing,
 * the errors, and whether the source is healthy.
 */
public final class ScreenBackendSnapshot {
    public final boolean videoActive;
    public final boolean audioActive;
    public final boolean firstFrame;
    public final Integer width;
    public final Integer height;
    public final Integer fps;
    public final ErrorReason error;
    public final ErrorReason audioError;
    public final boolean sourceHealthy;
    public final ErrorReason cameraRestoreError;

    public ScreenBackendSnapshot(boolean videoActive, boolean audioActive, boolean firstFrame, Integer width, Integer height, Integer fps, ErrorReason error, ErrorReason audioError, boolean sourceHealthy, ErrorReason cameraRestoreError) {
        this.videoActive = videoActive;
        this.audioActive = audioActive;
        this.firstFrame = firstFrame;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.error = error;
        this.audioError = audioError;
        this.sourceHealthy = sourceHealthy;
        this.cameraRestoreError = cameraRestoreError;
    }
}
