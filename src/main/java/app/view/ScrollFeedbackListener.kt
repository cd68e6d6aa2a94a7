package app.view

/** Told when scrolling reaches a limit or makes progress, so it can give haptic feedback. */
interface ScrollFeedbackListener {
    fun onScrollLimit(position: Int, scrollTotal: Int, viewPortHeight: Int, scrollEnabled: Boolean)

    fun onScrollProgress(inputDeviceId: Int, source: Int, axis: Int, deltaInPixels: Int)
}
