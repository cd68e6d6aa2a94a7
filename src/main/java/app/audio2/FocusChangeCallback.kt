package app.audio2

import app.core.FocusState
import app.stream.StreamFailure
import app.stream.StreamSession

// Kind 0 handles a focus event for a FocusSession; any other kind reports a stream failure.
class FocusChangeCallback(
    val target: Any,
    val token: Long,
    val kind: Int,
) : (Any?) -> Unit {
    /**
     * `token` is the generation captured when the callback was created.
     */
    override fun invoke(event: Any?) {
        when (kind) {
            0 -> {
                val session = target as FocusSession
                val generation = token
                val focusEvent = event as FocusEvent
                synchronized(session) {
                    // Events are ignored after close, with no holders, or when `token` is from an
                    // older generation.
                    if (!session.closed && generation == session.generation && !session.holders.isEmpty()) {
                        val current = session.focusState
                        // `PERMANENT_LOSS` and `DENIED` are terminal. Later events cannot change
                        // the state.
                        if (current != FocusState.PERMANENT_LOSS && current != FocusState.DENIED) {
                            session.focusState = when (focusEvent) {
                                FocusEvent.GAINED -> FocusState.GAINED
                                FocusEvent.TRANSIENT_LOSS -> FocusState.TRANSIENT_LOSS
                                FocusEvent.PERMANENT_LOSS -> FocusState.PERMANENT_LOSS
                            }
                            session.notifyState()
                            if (focusEvent == FocusEvent.PERMANENT_LOSS) {
                                // The canceller is cleared before it runs so it fires once. Its
                                // errors are swallowed so `releaseFocus` still runs.
                                runCatching {
                                    val controller = session.focusController
                                    if (controller != null) {
                                        val cancel = controller.focusCanceller
                                        if (cancel != null) {
                                            controller.focusCanceller = null
                                            cancel()
                                        }
                                    }
                                }
                                session.releaseFocus()
                            }
                        }
                    }
                }
            }

            else -> {
                val stream = target as StreamSession
                val generation = token
                val failure = event as StreamFailure
                // Failures from older attempts are dropped. Current ones are applied under the
                // state lock.
                if (stream.attempts.isCurrent(generation)) {
                    val state = stream.state
                    synchronized(state.lock) {
                        state.applyFailure(failure)
                    }
                }
            }
        }
    }
}
