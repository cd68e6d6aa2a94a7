package app.audio2

/**
 * Data class: equality covers all six fields, including the nested runtime state.
 */
data class CaptureObservation(
    val generation: Long,
    val backend: AudioBackend?,
    val runtime: RuntimeState,
    val requested: Boolean,
    val recoveryEpoch: Long,
    val recoveryAllowed: Boolean
)
