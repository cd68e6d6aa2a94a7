package splash

/** Asked before each frame while the splash is up; the splash stays on screen while it answers true. */
fun interface KeepCondition {
    fun shouldKeepOnScreen(): Boolean
}
