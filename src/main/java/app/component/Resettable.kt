package app.component

/** Something whose state can be returned to its starting point. */
interface Resettable {
    fun reset()
}
