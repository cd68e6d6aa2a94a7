package insets

import android.view.WindowInsetsAnimation
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsAnimationCompat

/** The lower and upper insets of a window insets animation's bounds, through AndroidX's BoundsCompat. */
object BoundsConverter {
    @JvmStatic
    fun lowerOf(bounds: WindowInsetsAnimation.Bounds): Insets =
        WindowInsetsAnimationCompat.BoundsCompat.toBoundsCompat(bounds).lowerBound

    @JvmStatic
    fun upperOf(bounds: WindowInsetsAnimation.Bounds): Insets =
        WindowInsetsAnimationCompat.BoundsCompat.toBoundsCompat(bounds).upperBound
}
