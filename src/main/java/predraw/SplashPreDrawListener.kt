package predraw

import android.view.View
import android.view.ViewTreeObserver
import app.bridge.TaggedHandler
import splash.KeepCondition

/**
 * Holds back drawing of view while the splash handler's KeepCondition (its secondary) answers
 * true; the first frame it lets through removes the listener, so the condition is not asked again.
 */
class SplashPreDrawListener(val handler: TaggedHandler, val view: View, val kind: Int) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if ((handler.secondary as KeepCondition).shouldKeepOnScreen()) {
            return false
        }
        view.viewTreeObserver.removeOnPreDrawListener(this)
        return true
    }
}
