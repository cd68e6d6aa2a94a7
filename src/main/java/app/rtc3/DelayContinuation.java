/*
 * Keeps the suspended state of WhipClient.rebuildSession. When resumed, it saves the result and
 * calls that function again with itself as the continuation.
 */
package app.rtc3;

/**
 * WhipClient.rebuildSession 函数的 Continuation
 */
public final class DelayContinuation extends hl.c_2
{
    public final WhipClient owner;
    public int state;

    public Object result;
    public long resumeAt;

    public DelayContinuation(WhipClient whipClient, hl.c_2 baseContinuation)
    {
        super(baseContinuation);
        this.owner = whipClient;
    }

    @Override
    public final Object invokeSuspend(Object obj)
    {
        this.result = obj;
        // The sign bit marks this frame as resumed.
        this.state |= Integer.MIN_VALUE;
        Object delay = WhipClient.rebuildSession(this.owner, 0L, this);
        return delay;
    }
}
