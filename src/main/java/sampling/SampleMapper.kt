package sampling

import java.nio.ShortBuffer

/**
 * Maps sample times and copies 16-bit samples from one buffer to another.
 */
interface SampleMapper {
    fun identityLong(value: Long): Long

    fun copyShorts(source: ShortBuffer, target: ShortBuffer)
}
