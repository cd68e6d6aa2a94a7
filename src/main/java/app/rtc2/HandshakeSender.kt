package app.rtc2

import app.buffer.writeAll
import kotlinx.io.Buffer

class HandshakeSender(
    val body: Buffer,
    val kind: Int,
) : Function1<Buffer, Unit> {
    /**
     * Both kinds append the whole body, so kind never changes the output.
     */
    override fun invoke(p0: Buffer) {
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
