/*
 * Suspension state for WhepClient.awaitPendingHolders: resuming records the result, sets the top
 * bit of stateBits and calls awaitPendingHolders again with 0L and this continuation.
 */
package app.rtc3;

public final class StartContinuation extends hl.c_2 {
    public final WhepClient client;
    public Object result;
    public int stateBits;
    public long timestamp;
    public long deadline;

    public StartContinuation(WhepClient whepClient, hl.c_2 completion) {
        super(completion);
        this.client = whepClient;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.stateBits |= Integer.MIN_VALUE;
        return this.client.awaitPendingHolders(0L, this);
    }
}
