/*
 * Adapts two sinks to OutputStream. Mode 0 sends every write through ByteSink.writeBytes(off, len,
 * b), and mode 1 passes writes and flushes straight to a FileOutputStream. In both modes, flush
 * and close on a ByteSink and close on the file leave the target open.
 */
package app.model

import java.io.FileOutputStream
import java.io.OutputStream

// Writes either to a ByteSink (mode 0) or straight to a FileOutputStream (mode 1).
class WrappedOutputStream private constructor(@JvmField val mode: Int, @JvmField val target: Any) : OutputStream() {

    private fun noop() {}

    constructor(file: FileOutputStream) : this(1, file) {}

    constructor(sink: ByteSink) : this(0, sink) {}

    override fun close() {
        when(mode) {
            // Closing in mode 1 leaves the FileOutputStream open for its owner to close.
            1 -> noop()

            else -> super.close()
        }
    }

    override fun flush() {
        when(mode) {
            1 -> (target as FileOutputStream).flush()

            else -> super.flush()
        }
    }

    override fun write(b: Int) {
        when(mode) {
            1 -> {
                val fos = (target as FileOutputStream)
                fos.write(b)
            }

            else -> {
                // A single byte is routed through the ranged write, so ByteSink only needs
                // writeBytes.
                write(byteArrayOf(b.toByte()), 0, 1)
            }
        }
    }

    override fun write(b: ByteArray) {
        when(mode) {
            1 -> (target as FileOutputStream).write(b)

            else -> super.write(b)
        }
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        when(mode) {
            0 -> {
                val str = (target as ByteSink)
                // ByteSink takes the offset and length before the array.
                str.writeBytes(off, len, b)
            }

            else -> {
                val fos = (target as FileOutputStream)
                fos.write(b, off, len)
            }
        }
    }

}
