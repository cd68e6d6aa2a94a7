/*
 * Holds the resume state of WhepClient.sampleAudioBytes. When resumed, it saves the result, sets
 * the state's sign bit and calls that function again with null and itself.
 */
package app.rtc3;

/**
 * WhepClient.sampleAudioBytes 函数的 Continuation
 */
public final class StopContinuation extends hl.c_2
{
    public final WhepClient session;
    public int state;

    public Object result;


    public StopContinuation(WhepClient session, hl.c_2 baseContinuation)
    {
        super(baseContinuation);
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(Object obj)
    {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        Object sampleAudioBytes = WhepClient.sampleAudioBytes(this.session, null, this);
        return sampleAudioBytes;
    }
}
