/*
 * A sample buffer with its timestamp, stretch factor and release callback, where EMPTY holds zero
 * samples.
 */
package audio

import java.nio.ShortBuffer

data class Chunk(
    val buffer: ShortBuffer,
    val timeUs: Long,
    val timeStretch: Double,
    val release: Function0<Unit>,
) {
    companion object {
        val EMPTY = Chunk(ShortBuffer.allocate(0), 0L, 0.0, NoOpAction)
    }
}
