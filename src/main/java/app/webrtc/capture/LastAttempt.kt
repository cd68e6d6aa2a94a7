package app.webrtc.capture

/**
 * The graph (compared by identity), source type and extra of the last failed start, so reconcile
 * does not retry the same source on the same graph.
 */
data class LastAttempt(val graphKey: Any, val sourceType: FrameSource2, val extra: Any?)
