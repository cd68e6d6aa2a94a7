/*
 * Wraps ViewPropertyAnimatorCompat so that calls can be chained. alpha and setListener forward to
 * it and then return this wrapper rather than the underlying animator.
 */
package insets

import androidx.core.view.ViewPropertyAnimatorCompat
import androidx.core.view.ViewPropertyAnimatorListener

/** A view's property animation, through AndroidX's ViewPropertyAnimatorCompat. */
class ViewAnimator(private val animator: ViewPropertyAnimatorCompat) {
    fun cancel() {
        animator.cancel()
    }

    fun alpha(value: Float): ViewAnimator {
        animator.alpha(value)
        return this
    }

    /**
     * Passing null removes the current listener.
     */
    fun setListener(listener: ViewPropertyAnimatorListener?): ViewAnimator {
        animator.setListener(listener)
        return this
    }
}
