package app.rtc3

/**
 * The audio session's callbacks built by [BackendFactory] id 0: kind 2 hands each event to the
 * session's event listeners, kind 3 each state change to its state listeners.
 */
class VideoSource2(val session: RtcSession, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        val listeners = when (kind) {
            2 -> session.eventListeners
            3 -> session.stateListeners
            else -> throw IllegalArgumentException("VideoSource2 kind $kind")
        }
        for (listener in listeners) listener(value)
    }
}
