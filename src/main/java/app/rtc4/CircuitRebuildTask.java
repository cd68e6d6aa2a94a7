/*
 * Restarts publishing on a RoomPublishController. Kind 0 is the guarded rebuild after a capture
 * circuit clears, and any other kind restarts publishing unconditionally.
 */
package app.rtc4;

import app.rtc3.WhipHelper;

public final class CircuitRebuildTask implements Runnable {
    public final int kind;
    public final RoomPublishController owner;

    public CircuitRebuildTask(RoomPublishController owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        RoomPublishController owner = this.owner;
        switch (kind) {
            case 0:
                // The rebuild is skipped when the controller is stopped or a publisher already
                // exists. In that case released is left untouched and no second publisher is
                // started.
                if (!owner.stopped.get() && owner.publisher == null) {
                    owner.released.set(false);
                    WhipHelper.logDebug("RtcCallCore", "Capture circuit cleared; rebuilding group WHIP publisher");
                    owner.startPublish(false);
                }
                return;
            default:
                owner.startPublish(false);
                return;
        }
    }
}
