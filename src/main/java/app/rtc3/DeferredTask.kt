package app.rtc3

import android.telecom.Connection
import android.telecom.DisconnectCause
import app.call.ui2.CallManager
import app.call.ui2.TelecomCallManager

/**
 * A task posted to a main-thread handler; kind picks the action on owner and argument.
 * - 24: the ring timeout of an incoming system call (TelecomCallManager.reportIncomingCall). The
 *   call id leaves pendingCalls, and a connection still ringing is ended as missed.
 * - 27: owner is an app.rtc5.RtcSession that just started publishing, argument its engine.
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
            // 27: the first external frame of a join arrived (app.rtc5.RtcSession.consumeDirectByteBuffer
            //   set publishing), so the engine's video connection is switched on like a join with video.
            27 -> {
                val engine = argument as RtcSession
                engine.runOnMainThread(HeldChangeAction(engine, (owner as app.rtc5.RtcSession).publishing, 1))
            }
            else -> throw IllegalArgumentException("DeferredTask kind $kind")
        }
    }
}
