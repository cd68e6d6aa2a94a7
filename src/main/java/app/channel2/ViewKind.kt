package app.channel2

/** Preview aspect ratio, as sent to and from Dart; code is the Pigeon index. */
enum class ViewKind(val code: Int) {
    R16X9(0),
    R4X3(1),
    R1X1(2),
    R9X16(3),
}
