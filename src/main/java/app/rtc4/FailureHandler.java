package app.rtc4;

public final class FailureHandler implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final RtcCallCore owner;
    public final String peerId;

    public FailureHandler(RtcCallCore owner, String peerId, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.peerId = peerId;
    }

    /**
     * kind 0 marks the connection failed and the primary peer lost. 1 reports an ICE restart
     * timeout, and other values report a failed rebuild.
     */
    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                ConnectionState failed = ConnectionState.Failed;
                RtcCallCore owner = this.owner;
                owner.setConnectionState(failed);
                // Here the primary peer is the one marked, and this.peerId goes where the other
                // cases pass a text.
                RtcCallCore.onPeerStateChanged(owner, owner.primaryPeer.id, PeerState.LOST, 2, this.peerId);
                break;
            }
            case 1: {
                PeerState lost = PeerState.LOST;
                RtcCallCore.onPeerStateChanged(this.owner, this.peerId, lost, 2, "ice restart timeout");
                break;
            }
            default: {
                PeerState lost = PeerState.LOST;
                RtcCallCore.onPeerStateChanged(this.owner, this.peerId, lost, 2, "peer rebuild failed");
                break;
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
