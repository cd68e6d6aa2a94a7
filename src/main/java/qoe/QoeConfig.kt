package qoe

/**
 * Initialization config for QoE.
 */
data class QoeConfig(
    /**
     * Batch upload endpoint.
     */
    val uploadUrl: String = "",

    /**
     * Sampling interval in milliseconds. Default: 60000 (60 seconds).
     */
    val sampleIntervalMs: Long = 60_000L,

    /**
     * Upload interval in milliseconds. Default: 2000 (2 seconds).
     */
    val uploadIntervalMs: Long = 2000L,

    /**
     * Maximum number of cached events. Default: 1000.
     */
    val maxCacheEvents: Int = 1000,

    /**
     * Compress upload payload with gzip when true. Default: false.
     */
    val gzipEnabled: Boolean = false,

    /**
     * Enabled switch. Default: true.
     */
    val enabled: Boolean = true
) {
    /**
     * Overrides the data class default. Every field is printed, including uploadUrl, under the
     * label UUQoEConfig rather than the class name.
     */
    override fun toString(): String {
        return "UUQoEConfig(uploadUrl=$uploadUrl, sampleIntervalMs=$sampleIntervalMs, " +
            "uploadIntervalMs=$uploadIntervalMs, maxCacheEvents=$maxCacheEvents, " +
            "gzipEnabled=$gzipEnabled, enabled=$enabled)"
    }
}
