package common

import androidx.media3.common.MimeTypes

/** The audio encoding of a MIME type and codecs string, through media3's MimeTypes; 0 when it has none. */
object MimeLookup {
    @JvmStatic
    fun encodingFor(mimeType: String, codecs: String?): Int = MimeTypes.getEncoding(mimeType, codecs)
}
