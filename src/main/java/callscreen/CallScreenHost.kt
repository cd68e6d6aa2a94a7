package callscreen

import android.content.Context
import app.call.ui.PresentationState
import app.channel2.HostHolder

/**
 * Host side of the presentation API: holds the application context used to start the call screen
 * when no activity is attached, and clears the call state kept for a call screen not yet shown.
 */
class CallScreenHost(
    @JvmField val context: Context,
    /** Set once the kept call state has been cleared. */
    @Volatile @JvmField var ready: Boolean,
) : HostHolder {

    /**
     * Drops the layouts and slot labels that were kept for a call screen that does not exist yet,
     * so a new call starts from an empty state.
     */
    fun ensureReady() {
        PresentationState.runOnMainThread {
            PresentationState.pendingValues.clear()
            PresentationState.pendingParams.clear()
        }
        ready = true
    }
}
