/*
 * Holds the saved strings, session holder and result of a suspended resolveWhepUrl call, and calls
 * that method again with this state when the coroutine resumes.
 */
package app.rtc3;

import hl.ContinuationImpl;

/**
 * Continuation state of WhepClient.resolveWhepUrl.
 */
public final class ContinuationState extends ContinuationImpl {
    public WhepSession stateHolder;
    public String stringArg0;
    public String stringArg1;
    public String stringArg2;
    public String stringArg3;
    public Object result;
    public int labelBits;
    public final WhepClient this$0;

    public ContinuationState(WhepClient client, ContinuationImpl Continuation) {
        super(Continuation);
        this.this$0 = client;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Per the Kotlin continuation convention, the top bit of labelBits marks the next call as
        // a resumption of this saved state.
        this.labelBits |= Integer.MIN_VALUE;
        return WhepClient.resolveWhepUrl(this.this$0, null, null, this);
    }
}
