package callback

import java.util.Objects

/**
 * Small callbacks picked by kind. Kind 2: the external video state observer app.rtc5.RtcSession
 * registers on its engine; it only turns the state into text (the log line it fed is gone).
 */
class FrameCallback(private val kind: Int) : (Any?) -> Unit {
    override fun invoke(state: Any?) {
        when (kind) {
            2 -> Objects.toString(state)
            else -> throw IllegalArgumentException("FrameCallback kind $kind")
        }
    }
}
