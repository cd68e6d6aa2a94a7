package app.rtc2

import app.buffer.writeAll

class HandshakeSender(
    val body: RecordBuffer,
    val kind: Int,
) : Function1<RecordBuffer, Unit> {
    /**
     * Both kinds append the whole body, so kind never changes the output.
     */
    override fun invoke(p0: RecordBuffer) {
        when (kind) {
            0 -> {
                val record = p0
                record.writeAll(body)
            }
            else -> {
                val record = p0
                record.writeAll(body)
            }
        }
    }
}
