package app.jsonparse

/** Pooled char buffers; [pooledChars] is the total length of the buffers in [arrays]. */
class CharArrayPool {
    @JvmField
    var pooledChars: Int = 0

    @JvmField
    val arrays: ArrayDeque<CharArray> = ArrayDeque()
}
