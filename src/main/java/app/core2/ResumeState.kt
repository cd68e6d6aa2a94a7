/*
 * A continuation state object that stores a resumed result and then reenters withTimeLimit with
 * itself as the continuation.
 */
package app.core2

import kotlin.coroutines.Continuation

class ResumeState(completion: Continuation<Any?>?) : hl.c_2(completion) {
    @JvmField
    var stateRef: kotlin.jvm.internal.Ref.ObjectRef<Any?>? = null

    @JvmField
    var result: Any? = null

    @JvmField
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the top bit of label marks this object as resumed before withTimeLimit runs
        // again.
        this.label = label or Int.MIN_VALUE
        return CoroutineHelpers.withTimeLimit(0L, null, this)
    }
}
