/*
 * Reports a peer leaving to the call listener with the stored leave code and peer id. Both
 * branches of run make the same call, so kind does not change the result.
 */
package app.rtc4;

public final class IntDispatchTask implements Runnable {
    public final int kind;
    public final RtcCallCore owner;
    public final String peerId;
    public final int leaveCode;

    public IntDispatchTask(RtcCallCore rtcCallCore, String peerId, int leaveCode, int kind) {
        this.kind = kind;
        this.owner = rtcCallCore;
        this.peerId = peerId;
        this.leaveCode = leaveCode;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                int leaveCode = this.leaveCode;
                // The listener takes the leave code before the peer id, which is the reverse of
                // the constructor's order.
                this.owner.listener.onPeerLeave(leaveCode, this.peerId);
                return;
            }
            default: {
                int leaveCode = this.leaveCode;
                this.owner.listener.onPeerLeave(leaveCode, this.peerId);
                return;
            }
        }
    }
}
