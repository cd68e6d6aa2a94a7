package app.rtc3

/**
 * How a publisher rotates camera frames ([WhipClient.rotationPolicy]): FOLLOW_DEVICE turns them to
 * the sensor and device orientation, PRESERVE_SOURCE keeps the rotation the source gave them.
 */
enum class SourcePolicy {
    FOLLOW_DEVICE,
    PRESERVE_SOURCE,
}
