package jj

/** Holds b, which DispatchLambda kind 11 closes. */
abstract class r0_2 {
    abstract val b: AutoCloseable
}
