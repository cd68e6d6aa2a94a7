package app.media3

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

/**
 * Loader of requestTextureForFile: decodes the image file at [path], sampled down by a power of
 * two while both sides stay at least [width] x [height] (the draw step center-crops), and turned
 * upright by its EXIF rotation. Null when the file can't be decoded.
 */
class ThumbnailDecoder(
    val path: String,
    val width: Int,
    val height: Int,
) : () -> Bitmap? {

    override fun invoke(): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // EXIF rotations of 90/270 swap the sides, so the target is compared with the upright
        // size.
        val rotation = ThumbnailHelper.readExifRotation(path)
        val swapped = rotation == 90 || rotation == 270
        val srcWidth = if (swapped) bounds.outHeight else bounds.outWidth
        val srcHeight = if (swapped) bounds.outWidth else bounds.outHeight
        var sample = 1
        while (srcWidth / (sample * 2) >= width && srcHeight / (sample * 2) >= height) {
            sample *= 2
        }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = BitmapFactory.decodeFile(path, options) ?: return null
        if (rotation == 0) return decoded
        val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
        return try {
            val rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            if (rotated !== decoded) decoded.recycle()
            rotated
        } catch (e: Throwable) {
            decoded.recycle()
            throw e
        }
    }
}
