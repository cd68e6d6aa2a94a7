package appdelegate

import android.view.View
import androidx.core.view.ViewPropertyAnimatorListenerAdapter
import passkeys.MultiHolder

/**
 * Told when a view animation ends. Kind 2 (an action mode's fade-out, [owner] holding the
 * delegate): the mode view is hidden, its popup dismissed, and the fade forgotten.
 */
class AnimatorListenerBridge(private val owner: Any?, private val kind: Int) : ViewPropertyAnimatorListenerAdapter() {
    override fun onAnimationEnd(view: View) {
        when (kind) {
            2 -> {
                val delegate = (owner as MultiHolder).second as CompatDelegate
                delegate.modeView.visibility = View.GONE
                if (delegate.modePopup != null) {
                    delegate.modePopup.dismiss()
                } else {
                    (delegate.modeView.parent as? View)?.requestApplyInsets()
                }
                delegate.fadeAnimator?.setListener(null)
                delegate.fadeAnimator = null
                delegate.subDecor.requestApplyInsets()
            }
        }
    }
}
