package app.rtc3

/**
 * Receives the external video source state of an [RtcSession]; the session keeps it in
 * externalVideoListeners and calls [onStateChanged] on the main thread.
 */
class ExternalVideoListener(private val callback: (Any?) -> Unit) {
    fun onStateChanged(state: Any?) {
        callback(state)
    }
}
