package app.util

/** A fixed byte array that reads are made into. */
class ScratchBuffer(size: Int) {
    @JvmField
    val data = ByteArray(size)
}
