package app.rtc4

/** Render observers split into those that take texture frames and those that take CPU frames. */
data class RenderObserverPlan(
    val textureObservers: List<Any?>,
    val cpuObservers: List<Any?>,
)
