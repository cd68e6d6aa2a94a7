/*
 * Runs one action per animation frame, chosen by kind: 0 invalidates the parent of a controller's
 * surface, 1 scales a PhoneIconView by the animated value, 2 sets an alpha, and any other kind
 * refreshes a drawable. target must have the type its kind expects, or the cast throws.
 */
package app.ui.view

import android.animation.ValueAnimator
import android.view.View
import app.call.ui2.PhoneIconView
import controller.Controller
import holder.ControllerHolder

class AnimatorUpdateDispatcher(
    val target: Any?,
    val kind: Int
) : ValueAnimator.AnimatorUpdateListener {

    /**
     * videoView is not kept, and this constructor always builds kind 0.
     */
    constructor(controllerHolder: ControllerHolder, videoView: View) : this(controllerHolder, 0)

    override fun onAnimationUpdate(animator: ValueAnimator) {
        when (kind) {
            0 -> {
                val controller = (target as ControllerHolder).controller as Controller
                (controller.surface.parent as View).invalidate()
            }

            1 -> {
                val view = target as PhoneIconView
                // animatedValue must be a Float, so this kind needs a float-valued animator or the
                // cast throws.
                val scale = animator.animatedValue as Float
                view.scaleX = scale
                view.scaleY = scale
            }

            2 -> {
                val delegate = target as td.i_2
                val alpha = animator.animatedValue as Float
                delegate.d.alpha = alpha
            }

            else -> {
                val drawable = target as y6.u_2
                val asyncUpdates = drawable.L
                // A missing setting counts as AUTOMATIC.
                if ((asyncUpdates ?: y6.a_2.AUTOMATIC) == y6.a_2.ENABLED) {
                    drawable.invalidateSelf()
                } else {
                    // When updates are not ENABLED, the layer, if present, gets drawable.b.a()
                    // instead of a full invalidateSelf.
                    val layer = drawable.o
                    if (layer != null) {
                        layer.q(drawable.b.a())
                    }
                }
            }
        }
    }
}
