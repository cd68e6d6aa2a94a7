package decoding

/**
 * Maps an int stream value (for example a track or sample index) to the one to use.
 */
interface StreamMapper {
    fun identityInt(value: Int): Int
}
