/*
 * Captures the audio engine's runtime flags, microphone error, capture evidence, encoded format
 * and which input sources are available. Every field defaults to false, zero or null.
 */
package app.audio2

public data class RuntimeState(
    val engineRunning: Boolean = false,
    val microphoneActive: Boolean = false,
    val microphoneError: Int = 0,
    val publishAllowed: Boolean = false,
    val capture: CaptureEvidence? = null,
    val encodedFormat: EncodedAudioFormat? = null,
    val externalInputAvailable: Boolean = false,
    val screenInputAvailable: Boolean = false,
    val musicInputAvailable: Boolean = false,
) {
    /**
     * Labels the value Runtime instead of RuntimeState.
     */
    override fun toString(): String =
        "Runtime(engineRunning=$engineRunning, microphoneActive=$microphoneActive, " +
            "microphoneError=$microphoneError, publishAllowed=$publishAllowed, capture=$capture, " +
            "encodedFormat=$encodedFormat, externalInputAvailable=$externalInputAvailable, " +
            "screenInputAvailable=$screenInputAvailable, musicInputAvailable=$musicInputAvailable)"
}
