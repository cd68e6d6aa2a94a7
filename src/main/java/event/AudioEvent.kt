package event

/** One audio event: its type code and when it happened (ms), as sent in an event bundle. */
class AudioEvent(val type: Int, val timestamp: Long)
