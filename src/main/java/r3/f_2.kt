package r3

/**
 * Countdown that ActionRunnable kind 21 steps: l is the count, changed only under the lock a; once
 * m is set later steps do nothing; going below zero stores an error in n, and reaching zero calls
 * a().
 */
abstract class f_2 {
    abstract val a: Any
    abstract val m: Boolean
    abstract var l: Long
    abstract var n: Exception?

    abstract fun a()
}
