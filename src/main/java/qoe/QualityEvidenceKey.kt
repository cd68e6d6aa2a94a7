package qoe

/** Groups a session's quality evidence by band and reason. */
data class QualityEvidenceKey(
    val quality: Quality2,
    val reason: QualityReason,
)
