/*
 * Bundles a retry state with an optional pending retry to carry out.
 */
package app.audio2

import app.support.PendingRetry

public data class Decision(
    val state: RetryState,
    val retry: PendingRetry?,
)
