package callscreen

import android.view.MotionEvent
import android.view.View
import com.example.rtc_sdk.presentation.CallScreenActivity

/**
 * Touches on the call screen's header (back icon and label). The header dims while pressed, and a
 * release inside it acts as the back key. kind 0 is the only kind in use.
 */
class HeaderTouchListener(
    @JvmField val kind: Int,
    @JvmField val header: View,
    @JvmField val activity: CallScreenActivity,
) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> header.alpha = 0.5f
            MotionEvent.ACTION_UP -> {
                header.alpha = 1f
                val inside = event.x >= 0f && event.y >= 0f && event.x <= v.width && event.y <= v.height
                if (inside) activity.onBackPressedDispatcher.onBackPressed()
            }
            MotionEvent.ACTION_CANCEL -> header.alpha = 1f
        }
        return true
    }
}
