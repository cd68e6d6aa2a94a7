package app.rtc3

/** Character checks for channel and user ids. */
object CharSet2 {
    /** True when [text] is non-empty and holds only ASCII letters and digits ("room_1" is not). */
    @JvmStatic
    fun isAsciiAlphanumeric(text: String): Boolean =
        text.isNotEmpty() && text.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' }
}
