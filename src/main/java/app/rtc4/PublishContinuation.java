/*
 * Continuation for RtcSession.resolveRealIp. Resuming stores the result, sets the top bit of label
 * to mark a resume, and re-enters resolveRealIp with this continuation.
 */
package app.rtc4;

import session.RtcSession;

public final class PublishContinuation extends hl.c_2 {
    public Object result;
    public int label;
    public final RtcSession owner;

    public PublishContinuation(RtcSession owner, hl.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= 0x80000000;
        return RtcSession.resolveRealIp(this.owner, null, null, this);
    }
}
