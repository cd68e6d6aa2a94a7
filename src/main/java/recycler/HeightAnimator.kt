package recycler

import android.animation.ValueAnimator

/**
 * Show/hide state of a fading overlay, read by DeferredAction kind 3 (the role RecyclerView's fast
 * scroller plays; that class is package-private in the library): showHideAnimator drives the fade,
 * animationState is 1 while fading in, 2 while shown and 3 while fading out.
 */
abstract class HeightAnimator {
    abstract val showHideAnimator: ValueAnimator
    abstract var animationState: Int
}
