/*
 * Capture counters from a snapshot; systemSilenced is null when unknown.
 */
package app.audio2

data class CaptureEvidence(
    val requestId: Long,
    val recordedFrames: Long,
    val lastRecordedNs: Long,
    val systemSilenced: Boolean?
)
