package e7

/**
 * A value described by keyframes (the animation keyframe holder role of the merged
 * [app.model.ObservableProperty]).
 */
interface AnimatedValue {
    fun getKeyframes(): List<*>

    /** True when the value never changes over the animation. */
    fun isStatic(): Boolean
}
