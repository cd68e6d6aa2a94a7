package app.anim

/**
 * Source of the keyframes of one animated value. Progress values are fractions of the whole
 * animation, 0 to 1.
 */
interface KeyframeSource {
    fun isEmpty(): Boolean

    /** True when the value at [progress] differs from the value last handed out. */
    fun isValueChanged(progress: Float): Boolean

    fun getCurrentKeyframe(): AnimationKeyframe

    /** Progress at which the first keyframe starts. */
    fun startDelayProgress(): Float

    /** Progress at which the last keyframe ends. */
    fun endProgress(): Float

    /** True when the value cached for [progress] may be reused. */
    fun isCachedValueEnabled(progress: Float): Boolean
}
