package qoe

/** The persisted upload-authentication state: failures so far and when sending may resume. */
data class QoeAuthState(
    val failures: Int,
    val retryAtMs: Long,
) {
    val failureCount: Int get() = failures
}

/** [QoeAuthState] as the outbox database names it. */
typealias AuthState = QoeAuthState
