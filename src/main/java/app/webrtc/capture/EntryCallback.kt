package app.webrtc.capture

/** Callback a source entry hands to its producer. */
fun interface EntryCallback {
    fun onStateChanged()
}
