package app.channel2

/** The Agora connection state, as sent to Dart; code is the Pigeon index. */
enum class PhaseKind(val code: Int) {
    DISCONNECTED(0),
    CONNECTING(1),
    CONNECTED(2),
    RECONNECTING(3),
    FAILED(4),
}
