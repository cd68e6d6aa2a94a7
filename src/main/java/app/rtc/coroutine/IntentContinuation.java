/*
 * Saved suspension state for ShareIntentParser.processIntent. invokeSuspend stores the result,
 * sets the sign bit of label so that, by the Kotlin coroutine convention, the call is marked as
 * resuming, and then re-enters processIntent with this object.
 */
package app.rtc.coroutine;

import android.content.Intent;

public final class IntentContinuation extends hl.c_2 {
    public String channelName;
    public String token;
    public Intent intent;
    public long timestamp;
    public Object result;
    public int label;
    public final ShareIntentParser owner;

    public IntentContinuation(ShareIntentParser owner, hl.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        result = $result;
        label |= Integer.MIN_VALUE;
        return owner.processIntent(null, null, this);
    }
}
