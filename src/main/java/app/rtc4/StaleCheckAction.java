package app.rtc4;

import functions.Action;

/** Checks whether a peer session is still the call's current one. */
public final class StaleCheckAction implements Action {
    public final int kind;
    public final RtcCallCore owner;
    public final PeerConnectionSession peer;

    public StaleCheckAction(int kind, PeerConnectionSession peerConnectionSession, RtcCallCore rtcCallCore) {
        this.kind = kind;
        this.owner = rtcCallCore;
        this.peer = peerConnectionSession;
    }

    @Override // functions.Action
    public final Object invoke() {
        // Both kinds run the same check, boxed as a Boolean so it can be returned through Action.
        switch (this.kind) {
            case 0:
                return Boolean.valueOf(this.owner.isPeerCurrent(this.peer));
            default:
                return Boolean.valueOf(this.owner.isPeerCurrent(this.peer));
        }
    }
}
