package td

/** End-icon delegate of a text field; ActionRunnable kind 26 calls s(true). */
abstract class d_2 {
    abstract fun s(value: Boolean)
}
