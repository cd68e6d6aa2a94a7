package codec

/**
 * Type of CaptureSession's first constructor argument (rtcVersion). The constructor does not keep
 * it and no code reads it, so it has no members.
 */
class ClusterManager
