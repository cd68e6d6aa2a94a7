package bn

/** Byte-range checks, as okio's internal checkOffsetAndCount. */
object b_2 {
    /**
     * Throws ArrayIndexOutOfBoundsException when [offset] and [byteCount] do not describe a range
     * inside an array of [size] bytes.
     */
    @JvmStatic
    fun e(size: Int, offset: Int, byteCount: Int) {
        if ((offset or byteCount) < 0 || offset > size || size - offset < byteCount) {
            throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
        }
    }
}
