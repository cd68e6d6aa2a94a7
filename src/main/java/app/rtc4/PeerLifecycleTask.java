package app.rtc4;

/**
 * Posted on the call's main handler once a remote user is first seen (ConnectionAction kind 1):
 * reports the join to the listener with the elapsed-realtime timestamp taken when it was seen.
 */
public final class PeerLifecycleTask implements Runnable {
    public final int kind;
    public final RtcCallCore owner;
    public final String peerId;
    public final long elapsedRealtime;

    public PeerLifecycleTask(RtcCallCore owner, String peerId, long elapsedRealtime, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.peerId = peerId;
        this.elapsedRealtime = elapsedRealtime;
    }

    @Override
    public final void run() {
        this.owner.listener.onUserJoined(this.peerId, this.elapsedRealtime);
    }
}
