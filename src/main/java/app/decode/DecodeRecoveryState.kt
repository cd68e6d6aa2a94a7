package app.decode

/**
 * Decoder failure bookkeeping of one player: the last decoder error code, how many failures were
 * counted and whether recovery was escalated past [maxFailures] (each new playback resets all three).
 */
class DecodeRecoveryState(val maxFailures: Int) {
    @Volatile var decoderErrorCode: Int? = null
    @Volatile var failureCount: Int = 0
    @Volatile var escalated: Boolean = false
}
