package cleanup

import android.content.BroadcastReceiver
import app.bridge2.DelegatingAdapter
import locationmode.LocationModeSource

/**
 * A clean-up run when a subscription ends. Kind 1: the location-mode receiver, [argument], is
 * unregistered from the context of the source that [owner] adapts.
 */
class CancelTask(private val kind: Int, private val owner: Any?, private val argument: Any?) : Runnable {
    override fun run() {
        when (kind) {
            1 -> ((owner as DelegatingAdapter).delegate as LocationModeSource).context
                .unregisterReceiver(argument as BroadcastReceiver)
        }
    }
}
