package app.audio2

/**
 * Result of handing PCM to a mixer source; the first seven follow the mixer's native status codes
 * 0 to 6 in order (AudioSyncController reads the ordinal), and any other code is INTERNAL_ERROR.
 */
enum class PcmWriteResult {
    ACCEPTED,
    BUSY,
    INVALID_ARGUMENT,
    DISABLED,
    STALE_GENERATION,
    BUFFER_FULL,
    STALE_TIMESTAMP,
    INTERNAL_ERROR,
}
