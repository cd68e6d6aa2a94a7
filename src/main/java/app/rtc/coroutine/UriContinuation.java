/*
 * Saved state for ShareIntentParser.processUri. On resume it stores the result, sets the sign bit
 * of label, and calls processUri with three nulls and this object.
 */
package app.rtc.coroutine;

import android.net.Uri;

public final class UriContinuation extends hl.c_2 {
    public String name;
    public Uri uri;
    public Object result;
    public int label;
    public final ShareIntentParser owner;

    public UriContinuation(ShareIntentParser owner, hl.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        result = $result;
        label |= Integer.MIN_VALUE;
        return owner.processUri(null, null, null, this);
    }
}
