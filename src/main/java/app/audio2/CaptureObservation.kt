/*
 * Immutable record pairing a binding and its runtime state with generation and recovery fields.
 */
package app.audio2

internal data class CaptureObservation(
    val generation: Long,
    val backend: AudioBinding?,
    val runtime: RuntimeState,
    val requested: Boolean,
    val recoveryEpoch: Long,
    val recoveryAllowed: Boolean
)
