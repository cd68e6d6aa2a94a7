package app.rtc4

import java.util.concurrent.atomic.AtomicBoolean

/** One capture session of an external video source; stopped is set once it has ended. */
class ExternalCaptureSession(val sourceKind: VideoSource2) {
    val stopped = AtomicBoolean(false)
}
