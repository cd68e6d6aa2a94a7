package handle

import qoe.QoeSession2
import java.util.LinkedHashMap

/** What JsonBatchWriter.startSession hands back: the started QoE session. */
class SessionHandle(val session: QoeSession2) {
    /** Records one window summary of a call as the session's period report. */
    fun emit(sample: Map<String, Any?>) {
        session.recordSample(LinkedHashMap(sample), true, true)
    }
}
