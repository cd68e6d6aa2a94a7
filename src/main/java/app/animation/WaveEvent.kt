package app.animation

/** User actions recorded by [WaveAnimationView], so a later animation load does not undo them. */
enum class WaveEvent {
    SET_ANIMATION,
    PLAY_OPTION,
}
