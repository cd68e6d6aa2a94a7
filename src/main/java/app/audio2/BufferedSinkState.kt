package app.audio2

/** Per-sink delivery state of AudioSyncController. */
class BufferedSinkState(
    @JvmField
    val sink: AudioPlayer,
) {
    /** True once padding is done and nothing is waiting to be written. */
    @JvmField var idle = true
    /** Samples written since the last reset. */
    @JvmField var sampleCount = 0L
    /** The handle readPosition(true) gave at the last reset; passed with every write. */
    @JvmField
    var sentBytes = 0L
    @JvmField
    var sentCount = 0L
    /**
     * -1 means nothing has been sent since the last reset, or no silent frame has reset the
     * track yet.
     */
    @JvmField var timeUs = -1L
    @JvmField var lastIndex = -1L
}
