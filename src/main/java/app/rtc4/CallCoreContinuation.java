package app.rtc4;

import coroutine.Continuation;

// Kotlin coroutine continuation for RtcCallCore.awaitPeerHolders.
// Captures owner, label and startTime so the coroutine machine can resume.
public final class CallCoreContinuation extends Continuation {

    // Kotlin coroutine: owner RtcCallCore reference
    public final RtcCallCore owner;

    public long elapsed;
    public Object result;
    public int label;
    public long startTime;

    public CallCoreContinuation(RtcCallCore owner, Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit marks a resume, so awaitPeerHolders reuses this continuation and continues
        // from the saved label.
        this.label |= 0x80000000;
        // Re-enters the suspending function with this continuation.
        return owner.awaitPeerHolders(0L, this);
    }
}
