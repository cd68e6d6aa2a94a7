/*
 * Writes each animated brightness value into the stored layout params and reassigns them to the
 * window, so the screen brightness follows the animation frame by frame.
 */
package camera

import android.animation.ValueAnimator
import android.view.Window
import android.view.WindowManager

/**
 * Listener for brightness animation
 */
class BrightnessListener(
    private val params: WindowManager.LayoutParams,
    private val window: Window
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val brightness = animation.animatedValue as Float
        params.screenBrightness = brightness
        // Assigning the attributes again makes the window apply the updated params.
        window.attributes = params
    }
}
