package callscreen

import androidx.activity.OnBackPressedCallback
import com.example.rtc_sdk.presentation.CallScreenActivity

/**
 * Back on the call screen keeps the call going: the screen shrinks into picture-in-picture, or,
 * where that is refused, the task goes to the background.
 */
class BackPressHandler(private val activity: CallScreenActivity) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        val entered = try {
            activity.enterPictureInPictureMode(CallScreenActivity.buildPipParams())
        } catch (e: IllegalStateException) {
            false
        }
        if (!entered) {
            activity.moveTaskToBack(true)
        }
    }
}
