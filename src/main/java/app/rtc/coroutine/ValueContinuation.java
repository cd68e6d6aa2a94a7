/*
 * Resume point for ShareIntentParser.processValue. invokeSuspend saves the result, sets the top
 * bit of label, and calls processValue again with this object.
 */
package app.rtc.coroutine;

public final class ValueContinuation extends hl.c_2 {
    public Object result;
    public int label;
    public final ShareIntentParser owner;

    public ValueContinuation(ShareIntentParser owner, hl.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        result = $result;
        label |= Integer.MIN_VALUE;
        return owner.processValue(null, null, this);
    }
}
