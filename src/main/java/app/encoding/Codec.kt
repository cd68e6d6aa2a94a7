package app.encoding

import com.google.common.io.BaseEncoding

/** A binary-to-text encoding, through Guava's BaseEncoding; DEFAULT is base64. */
class Codec(private val encoding: BaseEncoding) {
    fun encode(bytes: ByteArray): String = encoding.encode(bytes)

    companion object {
        @JvmField
        val DEFAULT = Codec(BaseEncoding.base64())
    }
}
