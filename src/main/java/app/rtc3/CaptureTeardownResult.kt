package app.rtc3

/**
 * Result of capture teardown.
 */
data class CaptureTeardownResult(
    @JvmField
    val success: Boolean,
    @JvmField
    val reason: String,
    val factoryDependencies: PeerFactoryHolder?,
)
