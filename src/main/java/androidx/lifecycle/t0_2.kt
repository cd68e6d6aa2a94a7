package androidx.lifecycle

import android.app.Activity
import android.graphics.SurfaceTexture
import android.telecom.DisconnectCause
import app.call.ui.PresentationState
import app.call.ui2.TelecomConnection
import app.channel2.ResolvedLayout

/**
 * A deferred action without arguments (the program's own merged code in a library package); kind
 * picks what is done with payload:
 * - 13: shows a resolved layout on the call screen, or keeps it under its presentation context
 *   until a call screen exists,
 * - 20: ends a Telecom connection as a local hang-up (CallManager.endAllCalls),
 * - 21: closes the incoming-call activity of a call that ended,
 * - 26: releases a SurfaceTexture kept after its view destroyed it (may be null),
 * - 29: runs a task.
 */
class t0_2(val payload: Any?, val kind: Int) : () -> Unit, Runnable {

    override fun invoke() {
        when (kind) {
            13 -> {
                val layout = payload as ResolvedLayout
                val screen = PresentationState.callScreen
                if (screen != null) {
                    screen.applyState(layout)
                } else {
                    PresentationState.pendingValues[layout.presentationContext] = layout
                }
            }
            20 -> (payload as TelecomConnection).endCall(DisconnectCause.LOCAL)
            21 -> (payload as Activity).finish()
            26 -> (payload as SurfaceTexture?)?.release()
            else -> (payload as Runnable).run()
        }
    }

    override fun run() = invoke()
}
