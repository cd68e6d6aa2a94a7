/*
 * Keeps the suspended state of WhepClient.sampleInboundStats: its flags and last result. On resume
 * it stores the result and calls that function again with itself as the continuation.
 */
package app.rtc3;

/**
 * WhepClient.sampleInboundStats 函数的 Continuation
 */
public final class ConnectContinuation2 extends hl.c_2
{
    public final WhepClient session;
    public int label;

    public Object result;
    public boolean isOffer;
    public boolean isRetry;

    public ConnectContinuation2(WhepClient whepClient, hl.c_2 baseContinuation)
    {
        super(baseContinuation);
        this.session = whepClient;
    }

    @Override
    public final Object invokeSuspend(Object obj)
    {
        this.result = obj;
        // Setting the sign bit marks this object as a frame being resumed rather than a fresh
        // call.
        this.label |= Integer.MIN_VALUE;
        Object inboundStats = WhepClient.sampleInboundStats(this.session, null, false, false, this);
        return inboundStats;
    }
}
