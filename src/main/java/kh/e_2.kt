package kh

/**
 * Task queue drained by ActionRunnable kind 3: f holds the queued tasks (lh.e_2), head first, and
 * draining stops once l is non-null.
 */
abstract class e_2 {
    abstract val f: MutableList<Any?>
    abstract val l: Any?
}
