package app.media5

/** Hands out new zeroed byte arrays of the asked size. */
class DefaultAllocator {
    fun allocate(size: Int): ByteArray = ByteArray(size)
}
