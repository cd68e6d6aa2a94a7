/*
 * Reports a transient failure as a Reconnecting state for one session, running as a suspend
 * function in a coroutine scope. The extras combine the holder's current element and phase name
 * with fields taken from the failure. Nothing is emitted once the session is no longer active.
 */
package app.rtc3

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

class ReconnectNotifier(
    private val owner: WhipClient,
    private val sessionId: Long,
    private val generation: Long,
    private val failure: TransientFailure,
    private val phaseName: String,
    private val extrasHolder: Ref.ObjectRef<*>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        if (!owner.isActiveSession(sessionId)) return
        // Only fields with a value are reported.
        val reconnectFields = mapOf(
            "errorCode" to failure.errorCode,
            "phase" to failure.phase,
            "recoverable" to true,
            "httpStatus" to failure.httpStatus,
            "classificationSource" to failure.classificationSource,
            "transportDetailCode" to failure.transportDetailCode,
            "serverRequestId" to failure.serverRequestId,
        ).filterValues { it != null }

        // With Map plus, a reconnect field replaces any same-named key from buildEventExtras.
        // recoverable is always true.
        owner.emitStateForSession(
            sessionId,
            generation,
            ConnectionState.Reconnecting,
            failure.detail,
            owner.buildEventExtras(extrasHolder.element, phaseName) + reconnectFields,
        )
    }
}
