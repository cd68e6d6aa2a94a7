package app.call.ui

import com.example.rtc_sdk.presentation.CallScreenActivity

/**
 * Redraws the call screen's controls on the UI thread. With [route] (an audio route reported by
 * the route manager, such as "speaker") the screen first takes it as its current route, so the
 * speaker button follows routes changed outside the screen.
 */
class ButtonLabelsUpdater(
    @JvmField val activity: CallScreenActivity,
    @JvmField val route: String? = null,
) : Runnable {

    override fun run() {
        if (route != null) {
            activity.audioRoute = route
        }
        activity.refreshControls()
    }
}
