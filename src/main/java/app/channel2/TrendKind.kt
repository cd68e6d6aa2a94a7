package app.channel2

/** The outline of a call-screen slot (Pigeon SlotShape); code is the Pigeon index. */
enum class TrendKind(val code: Int) {
    RECT(0),
    CIRCLE(1),
    ROUNDED(2),
}
