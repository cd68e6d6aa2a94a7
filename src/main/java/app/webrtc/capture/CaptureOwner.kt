package app.webrtc.capture

/** Owner of a capture executor holder; it is told of failures on the executor's thread. */
fun interface CaptureOwner {
    fun reportFailure(error: Throwable)
}
