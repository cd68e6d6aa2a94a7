package app.rtc3

/** Which media sections a WHEP answer accepted. */
enum class SevenFieldRecord {
    NONE,
    AUDIO_ONLY,
    VIDEO_ONLY,
    AUDIO_VIDEO,
}
