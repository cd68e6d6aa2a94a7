package app.webrtc.capture

/** Runs on the controller's publisher after a frame failure was recorded, so the status shows it. */
class PublisherTask(private val controller: VideoSourceController) : () -> Unit {
    override fun invoke() {
        if (!controller.closed) {
            controller.publishState()
        }
    }
}
