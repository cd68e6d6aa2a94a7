package app.channel2

/** The state of a remote user's audio or video stream, as sent to Dart; code is the Pigeon index. */
enum class RemoteState(val code: Int) {
    STOPPED(0),
    STARTING(1),
    DECODING(2),
    FROZEN(3),
    FAILED(4),
}
