/*
 * Saved state for a suspended call to CommonUtils.retryWithDelay. It holds the callbacks, the
 * start time, the phase and the last result across suspension.
 */
package app.rtc3;

public final class StartContinuation2 extends continuations.ContinuationImpl {
  public kotlin.jvm.functions.Function0 onSuccess;
  public long startTime;
  public int phase;
  public Object result;
  public kotlin.jvm.functions.Function2 onCancel;
  public kotlin.jvm.functions.Function1 onError;
  public kotlin.jvm.functions.Function0 onFailure;
  public int labelBits;

  public StartContinuation2(coroutines.Continuation continuation) {
    super(continuation);
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    this.result = obj;
    // Setting the top bit marks this object as a resumption before it re-enters retryWithDelay.
    // The zero and null arguments are placeholders; the saved fields carry the real state.
    this.labelBits |= Integer.MIN_VALUE;
    return app.core3.CommonUtils.retryWithDelay(0L, 0, null, null, null, null, this);
  }
}
