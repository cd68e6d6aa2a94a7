package androidx.datastore.preferences.protobuf

/**
 * Shared helpers; B names a frame direction for the frame logs (1 = inbound, 2 = outbound).
 */
object f_2 {
    @JvmStatic
    fun B(direction: Int): String = when (direction) {
        1 -> "INBOUND"
        2 -> "OUTBOUND"
        else -> "null"
    }

    /**
     * Takes the next element of [iterator] and returns the ClassCastException its cast fails
     * with: the element types of the processing chains were stripped, so no element fits.
     */
    @JvmStatic
    fun j(iterator: Iterator<*>): ClassCastException {
        iterator.next()
        return ClassCastException()
    }
}
