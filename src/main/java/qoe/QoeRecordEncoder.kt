package qoe

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.text.Normalizer

/** Canonical v2 record bytes. */
object QoeRecordEncoder {
    @JvmField
    val MAGIC = "qoe-record-v2".toByteArray(Charsets.UTF_8)

    /** Writes a presence byte, then the NFC-normalized UTF-8 bytes prefixed by their length. */
    @JvmStatic
    fun writeNullableString(stream: ByteArrayOutputStream, value: String?) {
        // A null is the single byte 0. An empty string is 1 followed by a zero length, so the two
        // stay distinct.
        if (value == null) {
            stream.write(0)
            return
        }
        stream.write(1)
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFC)
        val utf8 = normalized.toByteArray(Charsets.UTF_8)
        // The length counts UTF-8 bytes after NFC, in big-endian order. For example, "e" plus a
        // combining acute becomes one character of 2 bytes, so the prefix is 00 00 00 02.
        stream.write(ByteBuffer.allocate(4).putInt(utf8.size).array())
        stream.write(utf8)
    }
}
