/*
 * Saved state for ShareIntentParser.processIntentItems, including the iterator and the item
 * collection. On resume it records the result, sets the sign bit of label, and calls that method
 * again with null arguments and this object.
 */
package app.rtc.coroutine;

import android.content.Intent;

import java.util.Collection;
import java.util.Iterator;

public final class IntentIteratorContinuation extends hl.c_2 {
    public String channelName;
    public Intent intent;
    public Iterator iterator;
    public Collection items;
    public Object result;
    public int label;
    public final ShareIntentParser owner;

    public IntentIteratorContinuation(ShareIntentParser owner, hl.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        result = $result;
        label |= Integer.MIN_VALUE;
        return owner.processIntentItems(null, null, this);
    }
}
