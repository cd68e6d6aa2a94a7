package k3

/** Renderer behind a [f0] listener; n1 is the flag ActionRunnable kind 2 sets. */
abstract class h0_2 {
    abstract var n1: Boolean
}
