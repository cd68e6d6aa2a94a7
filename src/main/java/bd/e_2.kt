package bd

/**
 * Settling tracker of a side sheet (ActionRunnable kind 22): b is whether a settle step is posted,
 * c the target state, e the SideSheetBehavior, and b(state) continues settling to a state.
 */
abstract class e_2 {
    abstract var b: Boolean
    abstract val c: Int
    abstract val e: Any?

    abstract fun b(state: Int)
}
