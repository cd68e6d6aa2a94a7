package app.rtc3

import android.telecom.Connection
import android.telecom.DisconnectCause
import app.call.ui2.CallManager
import app.call.ui2.TelecomCallManager

/**
 * A task posted to a main-thread handler; kind picks the action on owner and argument.
 * - 24: the ring timeout of an incoming system call (TelecomCallManager.reportIncomingCall). The
 *   call id leaves pendingCalls, and a connection still ringing is ended as missed.
 */
class DeferredTask(val kind: Int, val owner: Any?, val argument: Any?) : Runnable {

    override fun run() {
        when (kind) {
            24 -> {
                val manager = owner as TelecomCallManager
                val callId = argument as String
                manager.pendingCalls.remove(callId)
                val connection = CallManager.findCall(callId)
                // An answered or already ended call is left alone.
                if (connection != null && connection.state == Connection.STATE_RINGING) {
                    connection.endCall(DisconnectCause.MISSED)
                }
            }
            else -> throw IllegalArgumentException("DeferredTask kind $kind")
        }
    }
}
