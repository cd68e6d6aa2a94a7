package app.rtc4

/** Local preview mirroring: AUTO mirrors only the front camera. */
enum class MirrorMode {
    AUTO,
    ALWAYS,
    NEVER,
}
