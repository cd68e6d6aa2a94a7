package app.rtc3

import kotlin.jvm.internal.Ref

/** Reports a WHIP capture failure as a failed connection state; [kind] 0 also attaches the failure message. */
internal class WhipCaptureFailureReport(
    private val reporter: WhipClient,
    private val sessionRef: Ref.LongRef,
    private val sessionId: Long,
    private val error: IllegalStateException,
    private val kind: Int,
) {

    /** The failure's own message, or its class name when it has none (as reportPublishFailure does for other errors). */
    private fun toUserMessage(error: IllegalStateException): String = error.message ?: error.javaClass.simpleName

    fun report() {
        // sessionRef.element is read when report() runs, not when this object is built.
        reporter.emitStateForSession(
            sessionRef.element,
            sessionId,
            ConnectionState.Failed,
            toUserMessage(error),
            when (kind) {
                // capture_failure holds error.message, which may be null.
                0 -> mapOf(
                    "protocol" to "whip",
                    "capture_failure" to error.message,
                )
                else -> mapOf("protocol" to "whip")
            },
        )
    }
}
