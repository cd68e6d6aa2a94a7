/*
 * Suspension state for WhipClient.resolveEndpoint: resuming stores the result, sets the top bit of
 * stateBits and re-enters resolveEndpoint with this object; the string fields are not read here.
 */
package app.rtc3;

public final class PreviewContinuation extends hl.c_2 {
    public final WhipClient client;

    public Object result;
    public int stateBits;

    public String url;
    public String mode;
    public String reason;
    public String sessionId;

    public PreviewContinuation(WhipClient whipClient, hl.c_2 completion) {
        super(completion);
        this.client = whipClient;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        stateBits |= Integer.MIN_VALUE;
        return client.resolveEndpoint(this);
    }
}
