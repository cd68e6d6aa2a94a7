/*
 * Saved state for a suspended call to WhipHelper.resolveProxyAsync. It keeps the helper so the
 * call can be re-entered on it.
 */
package app.rtc3;

public final class StreamContinuation extends continuations.ContinuationImpl {
  public Object result;
  public int labelBits;
  public final WhipHelper helper;

  public StreamContinuation(WhipHelper helper, continuations.ContinuationImpl continuation) {
    super(continuation);
    this.helper = helper;
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    this.result = obj;
    this.labelBits |= Integer.MIN_VALUE;
    // Sets the resumption bit first, then passes only this object and null arguments, so the saved
    // state drives the resumed call.
    return this.helper.resolveProxyAsync(null, null, null, null, this);
  }
}
