package app.call.ui2

import android.os.Handler
import android.os.Looper
import androidx.camera.core.processing.h_2
import app.call.ui.CallEventAction

/**
 * Runs call steps on the main looper. postReason records why the audio route is changing (a leave,
 * a dispose, a failed outgoing call); while lastReason is set, a deferred join is parked in
 * pendingAction. CallEventAction kind 3 runs it when Telecom reports the route, and dispatcher
 * does the same when 800 ms pass without a report.
 */
object MainThreadRunner {
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    @JvmField
    val handler = mainHandler

    @JvmField
    var lastReason: String? = null

    @JvmField
    var pendingAction: (() -> Any?)? = null

    /** Posted 800 ms after each postReason; ends the wait as if Telecom had reported. */
    @JvmField
    val dispatcher: Runnable = h_2(13)

    /** On the main thread the action runs before this returns; from any other thread it is posted. */
    @JvmStatic
    fun runOnMainThread(action: () -> Any?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.invoke()
        } else {
            mainHandler.post { action.invoke() }
        }
    }

    @JvmStatic
    fun dispatch(action: () -> Any?) {
        runOnMainThread(action)
    }

    @JvmStatic
    fun postReason(reason: String) {
        runOnMainThread(CallEventAction(reason, 4))
    }
}
