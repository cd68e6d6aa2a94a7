package app.capture

import app.rtc3.WhipClient

/**
 * Who holds the camera capture for WHIP publishing ([app.support.DataHolder.tryAcquire] and
 * release): with [guarded] set, one client at a time becomes [owner], either directly or by
 * consuming a [pending] request. Read and written under [lock].
 */
object CaptureState {
    val lock = Any()
    var closed = false
    var guarded = false
    var pending = false
    var active = false
    var owner: WhipClient? = null
}
