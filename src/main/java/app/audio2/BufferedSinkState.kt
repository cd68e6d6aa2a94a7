package app.audio2

class BufferedSinkState(
    val sink: AudioPlayer,
) {
    var open = true
    var pending = 0L
    var sentBytes = 0L
    var sentCount = 0L
    /**
     * -1 means nothing has been sent or flushed yet.
     */
    var lastSentAt = -1L
    var lastFlushAt = -1L
}
