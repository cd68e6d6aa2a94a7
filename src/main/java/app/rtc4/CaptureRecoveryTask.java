/*
 * Runnable for RtcCallCore whose behaviour depends on the constructor that built it. The (owner,
 * flag) constructor gives kind 1, which only reports a capture state code to the listener. The
 * (flag, owner) constructor gives kind 0, which switches the outgoing video source between screen
 * and camera.
 */
package app.rtc4;

public final class CaptureRecoveryTask implements Runnable {
    public final int kind;
    public final RtcCallCore owner;
    public final boolean screen;

    public CaptureRecoveryTask(RtcCallCore owner, boolean screen) {
        this.kind = 1;
        this.owner = owner;
        this.screen = screen;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                boolean screen = this.screen;
                RtcCallCore owner = this.owner;
                // Going back to camera resets the capture profile if screen was the active source,
                // then applies pending video with null. After that the media state names the new
                // source and the listener learns whether screen is active.
                if (!screen) {
                    if (owner.videoSourceType == VideoSource2.SCREEN) {
                        owner.resetCaptureProfile();
                    }
                    owner.applyPendingVideo(null);
                }
                owner.sendMediaState(null, null, screen ? VideoSource2.SCREEN : VideoSource2.CAMERA, null);
                owner.listener.setActive(screen);
                return;
            default:
                RtcCallCore recoveryOwner = this.owner;
                boolean circuitOpen = this.screen;
                String code = circuitOpen ? "capture_circuit_open" : "capture_recovery_pending";
                recoveryOwner.listener.reportCaptureState(code);
                return;
        }
    }

    public CaptureRecoveryTask(boolean screen, RtcCallCore owner) {
        this.kind = 0;
        this.screen = screen;
        this.owner = owner;
    }
}
