package app.rtc5

/** Local checks on join arguments before anything is sent. */
object ValidationPatterns {
    /** Channel names and user ids: one or more ASCII letters or digits. */
    val alphanumeric = Regex("[A-Za-z0-9]+")
}
