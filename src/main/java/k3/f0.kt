package k3

/**
 * Audio sink read by ActionRunnable kind 2: a0 is the counter that restarts from zero once it
 * reaches 300000, and n is the listener whose owner a is told.
 */
abstract class f0 {
    abstract var a0: Long
    abstract val n: Listener

    /** The sink's listener; a is the renderer it reports to. */
    interface Listener {
        val a: Any?
    }
}
