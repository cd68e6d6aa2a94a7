package handle

import qoe.QoeSession2

/** What JsonBatchWriter.startSession hands back: the started QoE session. */
class SessionHandle(val session: QoeSession2)
