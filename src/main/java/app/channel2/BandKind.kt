package app.channel2

/** The role of a call-screen slot (Pigeon SlotRole); code is the Pigeon index. */
enum class BandKind(val code: Int) {
    LOCAL(0),
    REMOTE(1),
    PLACEHOLDER(2),
}
