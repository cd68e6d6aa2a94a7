/*
 * Failure action for one peer in RtcCallCore, which always posts a LOST remote stream event. Kind
 * 0 also marks the connection Failed, kind 1 reports an ICE restart timeout, and any other kind
 * reports a failed peer rebuild.
 */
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

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                Failed failed = new Failed(this.peerId);
                RtcCallCore owner = this.owner;
                owner.setConnectionState(failed);
                // This event goes to the primary stats peer and carries this peer's id as its last
                // argument. Kinds 1 and 2 instead address the peer itself and pass a reason
                // string.
                owner.postRemoteStreamEvent(owner.getPrimaryStatsPeerId(), RemoteStreamEvent.LOST, 2, this.peerId);
                break;
            }
            case 1: {
                RemoteStreamEvent lost = RemoteStreamEvent.LOST;
                this.owner.postRemoteStreamEvent(this.peerId, lost, 2, "ice restart timeout");
                break;
            }
            default: {
                RemoteStreamEvent lost = RemoteStreamEvent.LOST;
                this.owner.postRemoteStreamEvent(this.peerId, lost, 2, "peer rebuild failed");
                break;
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
