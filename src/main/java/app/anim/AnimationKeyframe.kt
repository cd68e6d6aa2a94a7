package app.anim

/** One keyframe of an animated value, as handed out by a [KeyframeSource]. */
open class AnimationKeyframe(
    @JvmField val startValue: Any? = null,
    @JvmField val endValue: Any? = null,
    /** Easing between the two values; null for a hold or a linear keyframe. */
    @JvmField val interpolator: Any? = null
) {
    /** A keyframe is static when it starts and ends on the same value with no easing. */
    open fun isStatic(): Boolean = startValue == endValue && interpolator == null
}
