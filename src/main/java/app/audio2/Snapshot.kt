/*
 * Bundles a generation with the intent, runtime and effective audio states.
 */
package app.audio2

public data class Snapshot(
    val generation: Long,
    val intent: AudioIntentState,
    val runtime: RuntimeState,
    val effective: AudioEffectiveState,
)
