package app.rtc3

/** A rejected player setting, with the reason shown to the caller. */
data class PlayerError(val reason: String)
