/*
 * Reports, boxed as a Boolean, whether the held peer session is still the call's current peer.
 * Both kind branches give the same answer.
 */
package app.rtc4;

import kotlin.jvm.functions.Function0;

/** Checks whether a peer session is still the call's current one. */
public final class StaleCheckAction implements Function0 {
    public final int kind;
    public final RtcCallCore owner;
    public final PeerConnectionSession peer;

    public StaleCheckAction(int kind, PeerConnectionSession peerConnectionSession, RtcCallCore rtcCallCore) {
        this.kind = kind;
        this.owner = rtcCallCore;
        this.peer = peerConnectionSession;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // The check is made each time invoke runs, not when the action is built.
                return Boolean.valueOf(this.owner.isCurrentPeer(this.peer));
            default:
                return Boolean.valueOf(this.owner.isCurrentPeer(this.peer));
        }
    }
}
