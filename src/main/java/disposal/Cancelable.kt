package disposal

/** Something that can be cancelled once; later calls do nothing. */
interface Cancelable {
    fun cancel()

    fun isCanceled(): Boolean
}
