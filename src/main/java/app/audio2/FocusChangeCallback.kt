/*
 * Events are applied only while token still matches the target's current generation, so callbacks
 * made for an earlier generation become inert. The focus update runs entirely under the
 * controller's monitor. It changes state unless the state is already permanently lost or denied,
 * notifies the listeners, and on permanent loss abandons the platform focus request through the
 * AudioFocusController canceller and then calls observeForeground. The failure path checks the
 * generation before taking the stream state's lock.
 */
package app.audio2

import app.rtc3.AudioFocusState
import app.stream.StreamFailure
import app.stream.StreamSession

// Kind 0 handles a focus event for an AudioFocusController2; any other kind reports a stream failure.
class FocusChangeCallback(
    val target: Any,
    val token: Long,
    val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(event: Any?) {
        when (kind) {
            0 -> {
                val session = target as AudioFocusController2
                val generation = token
                val focusEvent = event as FocusEvent
                synchronized(session) {
                    // Events are dropped for a closed controller, for a stale generation, or when
                    // no listeners are registered.
                    if (!session.closed && generation == session.generation && !session.listeners.isEmpty()) {
                        val current = session.state
                        // PERMANENT_LOSS and DENIED are terminal. Example: after PERMANENT_LOSS, a
                        // GAINED event leaves the state unchanged and notifies no one.
                        if (current != AudioFocusState.PERMANENT_LOSS && current != AudioFocusState.DENIED) {
                            session.state = when (focusEvent) {
                                FocusEvent.GAINED -> AudioFocusState.GAINED
                                FocusEvent.TRANSIENT_LOSS -> AudioFocusState.TRANSIENT_LOSS
                                FocusEvent.PERMANENT_LOSS -> AudioFocusState.PERMANENT_LOSS
                            }
                            // Listeners are notified while the controller's monitor is still held.
                            session.notifyListeners()
                            if (focusEvent == FocusEvent.PERMANENT_LOSS) {
                                // The canceller is cleared before it runs so it fires once. Its
                                // errors are swallowed so `observeForeground` still runs.
                                runCatching {
                                    val controller = session.focusRequest
                                    if (controller != null) {
                                        val cancel = controller.focusCanceller
                                        if (cancel != null) {
                                            controller.focusCanceller = null
                                            cancel()
                                        }
                                    }
                                }
                                session.observeForeground()
                            }
                        }
                    }
                }
            }

            else -> {
                val stream = target as StreamSession
                val generation = token
                val failure = event as StreamFailure
                // A failure from an earlier attempt is dropped before the state's lock is taken.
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
