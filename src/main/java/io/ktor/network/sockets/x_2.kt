package io.ktor.network.sockets

/** Target of DispatchLambda kind 8, which calls x() and ignores its argument. */
abstract class x_2 {
    abstract fun x()
}
