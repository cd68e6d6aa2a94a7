package app.codec

import app.support.SevenFieldRecord
import java.io.IOException

/** Makes a started [CodecAdapter] from a codec configuration. */
interface CodecAdapterFactory {
    /**
     * [configuration] holds, in order: the [CodecInfo], the MediaFormat, (unused), the output
     * Surface or null, the MediaCrypto or null, the [CodecListener] or null, (unused).
     */
    @Throws(IOException::class)
    fun createAdapter(configuration: SevenFieldRecord): CodecAdapter
}
