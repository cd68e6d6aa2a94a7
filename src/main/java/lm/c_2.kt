package lm

/** Target of DispatchLambda kind 13, which calls f(null). */
abstract class c_2 {
    abstract fun f(value: Any?)
}
