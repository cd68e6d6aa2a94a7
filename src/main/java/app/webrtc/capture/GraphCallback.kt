package app.webrtc.capture

/** Told on the main thread when a source graph becomes ready or stops, with its snapshot then. */
interface GraphCallback {
    fun onReady(snapshot: SourceSnapshot)

    fun onStopped(snapshot: SourceSnapshot)
}
