package app.channel2

/** Which camera the call screen uses, as sent to Dart; code is the Pigeon index. */
enum class CameraFacing(val code: Int) {
    FRONT(0),
    BACK(1),
}
