package codec

import android.content.Context
import java.io.OutputStream

/**
 * Encodes image bytes into one output format; registered in FormatRegistry under [type], the
 * format code the compress call passes.
 */
interface FormatCodec {
    val type: Int

    /**
     * Decodes [data], scales it to fit at least [minWidth] x [minHeight], turns it by [rotate]
     * degrees and writes it to [output] at [quality]. With [keepExif] the source EXIF tags are kept
     * where the format allows; [inSampleSize] is the decode subsampling.
     */
    fun compress(
        context: Context,
        data: ByteArray,
        output: OutputStream,
        minWidth: Int,
        minHeight: Int,
        quality: Int,
        rotate: Int,
        keepExif: Boolean,
        inSampleSize: Int,
    )
}
