package app.media5

/** Hands out arrays of one fixed [size] from [allocator]. */
class SizedAllocator(
    @JvmField val allocator: DefaultAllocator,
    @JvmField val size: Int,
) {
    fun allocate(): ByteArray = allocator.allocate(size)
}
