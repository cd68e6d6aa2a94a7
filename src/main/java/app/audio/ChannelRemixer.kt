package app.audio

import java.nio.ShortBuffer

/** Rewrites 16-bit PCM samples from one channel layout to another. */
interface ChannelRemixer {
    /** Bytes of output for [inputSize] bytes of input. */
    fun remixedSize(inputSize: Int): Int

    fun remix(input: ShortBuffer, output: ShortBuffer)
}
