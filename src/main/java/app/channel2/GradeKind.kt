package app.channel2

/** Which call-screen mode a resolved layout is meant for; code is the Pigeon index. */
enum class GradeKind(val code: Int) {
    FULLSCREEN(0),
    MINIMIZED(1),
}
