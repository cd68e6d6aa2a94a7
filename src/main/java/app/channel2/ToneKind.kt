package app.channel2

/** The call screen's current mode as reported to Dart; code is the Pigeon index. */
enum class ToneKind(val code: Int) {
    FULLSCREEN(0),
    MINIMIZED(1),
}
