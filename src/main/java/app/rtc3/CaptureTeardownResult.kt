package app.rtc3

/**
 * Result of capture teardown.
 */
data class CaptureTeardownResult(
    val success: Boolean,
    val reason: String,
    val factoryDependencies: PeerFactoryHolder?,
)
