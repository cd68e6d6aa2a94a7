package app.audio2

/** The shared delivery thread that pumps every active AudioSyncController. */
interface ExternalAudioSink {
    /** Starts the delivery thread if it is not running, and wakes it. */
    fun ensureDeliveryThread()
}
