package h7

/** Target of ActionRunnable kind 12, which calls A(). */
abstract class d_2 {
    abstract fun A()
}
