package app.rtc3

/**
 * Hook an ExternalVideoCapturer runs for its controller: kind 0 when delivery stops, any other
 * kind when delivery fails, which also refuses later frames. Both tell the controller's state
 * listener.
 */
class CapturerListener(private val controller: VideoSourceController, private val kind: Int) : () -> Unit {
    override fun invoke() {
        if (kind != 0) {
            controller.cancel()
        }
        controller.callback?.invoke()
    }
}
