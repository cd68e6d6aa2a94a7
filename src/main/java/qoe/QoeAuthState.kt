package qoe

/** The persisted upload-authentication state: failures so far and when sending may resume. */
data class QoeAuthState(
    val failureCount: Int,
    val retryAtMs: Long,
)
