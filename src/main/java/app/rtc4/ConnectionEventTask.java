/*
 * Forwards one peer's remote video signal to the call listener, passing the enabled flag and off
 * reason from the stored RemoteVideoSignalState. The kind 0 branch and the default branch make the
 * same call, so kind does not change the result.
 */
package app.rtc4;

/** Forwards a peer's remote video state to the call listener. */
public final class ConnectionEventTask implements Runnable {
    public final int kind;
    public final RtcCallCore owner;
    public final String peerId;
    public final RemoteVideoSignalState signal;

    public ConnectionEventTask(RtcCallCore rtcCallCore, String peerId, RemoteVideoSignalState remoteVideoSignalState, int kind) {
        this.kind = kind;
        this.owner = rtcCallCore;
        this.peerId = peerId;
        this.signal = remoteVideoSignalState;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                RtcCallCore call = this.owner;
                String peerId = this.peerId;
                RemoteVideoSignalState remoteVideoSignalState = this.signal;
                // The signal's fields are read when the task runs, so a null signal fails here
                // with a NullPointerException.
                call.listener.setRemoteVideo(peerId, remoteVideoSignalState.enabled, remoteVideoSignalState.offReason);
                return;
            }
            default: {
                RtcCallCore call = this.owner;
                String peerId = this.peerId;
                RemoteVideoSignalState remoteVideoSignalState = this.signal;
                call.listener.setRemoteVideo(peerId, remoteVideoSignalState.enabled, remoteVideoSignalState.offReason);
                return;
            }
        }
    }
}
