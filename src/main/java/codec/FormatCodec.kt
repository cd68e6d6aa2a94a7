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

    /**
     * Like [compress], reading the image from the file at [path]. A decode that runs out of memory
     * is tried again with twice the subsampling, at most [numberOfRetries] more times.
     */
    fun compressFile(
        context: Context,
        path: String,
        output: OutputStream,
        minWidth: Int,
        minHeight: Int,
        quality: Int,
        rotate: Int,
        keepExif: Boolean,
        inSampleSize: Int,
        numberOfRetries: Int,
    ) {
        val data = java.io.File(path).readBytes()
        var sampleSize = if (inSampleSize > 0) inSampleSize else 1
        var retriesLeft = numberOfRetries
        while (true) {
            try {
                compress(context, data, output, minWidth, minHeight, quality, rotate, keepExif, sampleSize)
                return
            } catch (e: OutOfMemoryError) {
                if (retriesLeft <= 0) throw e
                retriesLeft--
                sampleSize *= 2
            }
        }
    }
}
