package app.media3

/**
 * Tones of the call tone channel ("app/call_sound"): the name Dart sends, the raw resource played,
 * the SoundPool volume (0..1) and the SoundPool loop count (-1 loops until stopped, 0 plays once).
 */
enum class Tone(val wireName: String, val resourceName: String, val volume: Float, val loop: Int) {
    /** The outgoing ring heard while the callee has not answered; loops until stopped. */
    RINGBACK("ringback", "ringback", 1.0f, -1),
    /** The incoming call alert; loops until stopped. */
    INCOMING("incoming", "zone_incoming_alert", 1.0f, -1),
    /** Played once when a call ends. */
    HANGUP("hangup", "hangup", 1.0f, 0),
    /** Played once when the callee is busy or declines. */
    BUSY("busy", "busy", 1.0f, 0);

    companion object {
        /** The tone whose wire name is [name]; null for a missing or unknown name. */
        @JvmStatic
        fun findByName(name: String?): Tone? = entries.firstOrNull { it.wireName == name }
    }
}
