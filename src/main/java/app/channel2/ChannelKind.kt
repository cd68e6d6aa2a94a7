package app.channel2

/** Why a remote user left the Agora channel, as sent to Dart; code is the Pigeon index. */
enum class ChannelKind(val code: Int) {
    QUIT(0),
    DROPPED(1),
    BECOME_AUDIENCE(2),
}
