/*
 * Records retry progress for one request within a generation, including when the next attempt is
 * due and whether retries have run out.
 */
package app.audio2

public data class RetryState(
    val generation: Long,
    val requestId: Long,
    val attempts: Int,
    val nextRetryAtUs: Long?,
    val recovering: Boolean,
    val exhausted: Boolean,
) {
    /**
     * Prints under the label State rather than the class name.
     */
    override fun toString(): String =
        "State(generation=$generation, requestId=$requestId, attempts=$attempts, " +
            "nextRetryAtUs=$nextRetryAtUs, recovering=$recovering, exhausted=$exhausted)"
}
