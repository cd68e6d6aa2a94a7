/*
 * Resumption object for WhipClient.waitForHolders: on resume it keeps the value in result, sets
 * the top bit of state, and calls waitForHolders again with 0 and itself.
 */
package app.rtc3;

public final class SessionContinuation extends hl.c_2 {
    public long elapsedMs;
    public Object result;
    public int state;
    public final WhipClient client;
    public long timeoutMs;

    public SessionContinuation(WhipClient whipClient, hl.c_2 continuation) {
        super(continuation);
        this.client = whipClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.client.waitForHolders(0L, this);
    }
}
