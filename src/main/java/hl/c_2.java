package hl;

import kotlin.coroutines.Continuation;

/**
 * The minified name of the standard library's ContinuationImpl, the base of every suspend
 * function's state machine. Kotlin sources cannot extend that class (it is internal to the
 * standard library), so this public subclass is the base the state machines here extend.
 */
public abstract class c_2 extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public c_2(Continuation<Object> completion) {
        super(completion);
    }
}
