package app.channel2

/** How a dragged slot settles (Pigeon SnapMode): in place, or snapped to the nearest edge. */
enum class FocusKind(val code: Int) {
    NONE(0),
    EDGE(1),
}
