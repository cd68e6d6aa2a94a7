/*
 * Keeps the locals of WhepClient.sendSdpWithRetry across suspension points: the SDP, timing,
 * restart and local flags, retry counters, route, failure and config. invokeSuspend stores the
 * resumed value and marks the frame as resumed. It then calls the function again with null and
 * false arguments and this object as the continuation.
 */
package app.rtc3;

import org.webrtc.SessionDescription;

/**
 * WhepClient.sendSdpWithRetry 函数的 Continuation
 */
public final class OfferContinuation extends hl.c_2
{
    public final WhepClient session;
    public int state;

    public Object result;
    public SessionDescription sdp;
    public Long startTime;

    public boolean isRestart;
    public boolean isLocal;
    public Long endTime;

    public HttpRoute offerFlag;
    public int retries;
    public int attempts;
    public Failure iceState;
    public WhepConfig config;

    public OfferContinuation(WhepClient whepClient, hl.c_2 baseContinuation)
    {
        super(baseContinuation);
        this.session = whepClient;
    }

    @Override
    public final Object invokeSuspend(Object obj)
    {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        Object sendSdp = WhepClient.sendSdpWithRetry(this.session, null, null, null, null, null, false, false, this);
        return sendSdp;
    }
}
