package app.rtc3

import kotlinx.coroutines.CoroutineScope
import java.util.Locale

/**
 * Acts on a bind reply only while its slot is still the client's current session. It runs on the
 * main dispatcher after the bind call returns.
 */
class WhepSlotReplyHandler(
    private val client: WhepClient,
    private val slotId: Long,
    private val slot: CancellableResource,
    /** StateMarker.FIRST (stopped), StateMarker.SECOND (timed out) or a [Bound] reply. */
    private val reply: Any,
    private val timeoutMs: Long?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(
        coroutineScope: CoroutineScope,
    ) {

        // Ignore a late WHEP bind reply that belongs to an older session or slot.
        if (client.sessionToken.get() != slotId || client.activeSession !== slot) {
            return
        }

        // The FIRST marker ends handling with no change to slot or client state.
        if (reply == StateMarker.FIRST) {
            return
        }

        // A slot source timeout hands over to the reconnect flow.
        if (reply == StateMarker.SECOND) {
            slot.active = false
            client.cleanupFailedAttempt(slotId)
            client.scheduleReconnect("whep_slot_source_timeout", false)
            return
        }

        // Any reply other than the two markers must be Bound. Anything else throws
        // NoWhenBranchMatchedException.
        if (reply !is Bound) throw NoWhenBranchMatchedException()
        val outcome = reply.reply
        // A bound reply ends the slot's active state whatever its outcome.
        slot.active = false
        if (outcome.outcome == FailureKind.AUTH_FAILED) {
            // No body, server date or token expiry is known for a bind reply, so the status decides.
            val failure = WhepErrorClassifier.classifyFailure(outcome.status, null, null, null, 0)
            // Auth failure is final. No reconnect is scheduled, the state is reported fatal and
            // not recoverable, and then the client is cleaned up.
            client.terminal = true
            client.reportState(
                state = PlayerState.SCPlayerStateFailed,
                message = "WHEP slot authentication failed",
                extras = mapOf(
                    "protocol" to "whep",
                    "phase" to "WHEP_BIND",
                    "error_code" to failure.errorCode,
                    "http_status" to outcome.status,
                    "fatal" to true,
                    "recoverable" to false,
                ),
            )
            client.cleanup(callback = null)
            return
        }

        WhipHelper.logInfo(
            "WhepClient",
            "WHEP slot ${outcome.outcome} status=${outcome.status}",
        )
        // A null codec list becomes empty, so it never warns. Locale.US keeps lowercasing stable
        // in every device locale.
        val codecs = outcome.codecs.orEmpty()
            .lowercase(Locale.US)

        // This only logs a warning. The slot is not torn down.
        if (codecs.contains("video=h265") ||
            codecs.contains("audio=aac")
        ) {
            WhipHelper.logWarn("WhepClient", "WHEP slot codec requires unsupported renegotiation")
        }
    }
}
