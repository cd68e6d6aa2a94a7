/*
 * Peer callback for RtcCallCore. Kind 0 reports that the peer's user published, and any other kind
 * announces the user at most once.
 */
package app.rtc4;

import android.os.SystemClock;

public final class ConnectionAction implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final RtcCallCore owner;
    public final RemoteStreamPlayer peer;

    public ConnectionAction(RtcCallCore owner, RemoteStreamPlayer peer, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.peer = peer;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                String peerId = this.peer.getConfig().getUserId();
                this.owner.notifyUserPublished(peerId);
                return kotlin.Unit.INSTANCE;
            }
            default: {
                String peerId = this.peer.getConfig().getUserId();
                // The timestamp is taken before posting, so the lifecycle task carries the moment
                // of this call rather than the moment the main thread runs it. announcedUsers.add
                // returns false for an id already present, so a repeat announcement posts nothing.
                long elapsedRealtime = SystemClock.elapsedRealtime();
                RtcCallCore owner = this.owner;
                if (owner.getAnnouncedUsers().add(peerId)) {
                    owner.mainHandler.post(new PeerLifecycleTask(owner, peerId, elapsedRealtime, 1));
                }
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
