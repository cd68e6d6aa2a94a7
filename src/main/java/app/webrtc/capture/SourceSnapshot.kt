/*
 * Holds one source revision's phase, wait expiry, cancellation and error as a value, with text and
 * hash forms that include a fixed enabled flag.
 */
package app.webrtc.capture

/**
 * Immutable snapshot of a source; `enabled` is always true.
 */
data class SourceSnapshot(
    val revision: Long,
    val phase: SnapshotPhase,
    val waitExpired: Boolean,
    val cancellation: CancelReason?,
    val error: String?
) {
    /**
     * The constant true is mixed in second, after revision; null cancellation or error adds 0.
     */
    override fun hashCode(): Int {
        var result = revision.hashCode()
        result = result * 31 + true.hashCode()
        result = result * 31 + phase.hashCode()
        result = result * 31 + waitExpired.hashCode()
        result = result * 31 + (cancellation?.hashCode() ?: 0)
        result = result * 31 + (error?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "Snapshot(revision=$revision, enabled=true, phase=$phase, waitExpired=$waitExpired, " +
            "cancellation=$cancellation, error=$error)"
}
