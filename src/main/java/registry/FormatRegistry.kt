package registry

import android.util.SparseArray
import codec.BitmapFormatCodec
import codec.FormatCodec

/** The image compress codecs, keyed by the format code the Dart side sends. */
object FormatRegistry {
    @JvmField
    val codecs = SparseArray<FormatCodec>()

    init {
        for (type in 0..2) {
            val codec = BitmapFormatCodec(type)
            codecs.append(codec.type, codec)
        }
    }
}
