package camera.selection

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Turns captured JPEG bytes into the small bitmap an image-capture intent without an output Uri
 * returns in its "data" extra.
 */
object BitmapConverter {
    /** Longest side of the returned bitmap, small enough to travel in an Intent. */
    const val MAX_SIDE = 512

    /** Null when the bytes cannot be decoded. */
    @JvmStatic
    fun convert(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sampleSize = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_SIDE) sampleSize *= 2
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sampleSize }) ?: return null
        val longest = maxOf(decoded.width, decoded.height)
        if (longest <= MAX_SIDE) return decoded
        val scale = MAX_SIDE.toFloat() / longest
        return Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt().coerceAtLeast(1),
            (decoded.height * scale).toInt().coerceAtLeast(1), true)
    }
}
