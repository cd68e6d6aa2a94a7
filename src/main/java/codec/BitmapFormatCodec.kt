package codec

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStream

/**
 * Format codes 0, 1 and 2 (JPEG, PNG, WebP), encoded with the platform Bitmap encoder.
 */
class BitmapFormatCodec(override val type: Int) : FormatCodec {

    private val format: Bitmap.CompressFormat
        get() = when (type) {
            1 -> Bitmap.CompressFormat.PNG
            @Suppress("DEPRECATION")
            2 -> Bitmap.CompressFormat.WEBP
            else -> Bitmap.CompressFormat.JPEG
        }

    override fun compress(
        context: Context,
        data: ByteArray,
        output: OutputStream,
        minWidth: Int,
        minHeight: Int,
        quality: Int,
        rotate: Int,
        keepExif: Boolean,
        inSampleSize: Int,
    ) {
        val options = BitmapFactory.Options()
        options.inSampleSize = if (inSampleSize > 0) inSampleSize else 1
        val decoded = BitmapFactory.decodeByteArray(data, 0, data.size, options)
            ?: throw IllegalArgumentException("cannot decode image")
        // The image is scaled down (never up) so that both sides still cover the requested minimum,
        // keeping the aspect ratio.
        val scale = maxOf(minWidth.toFloat() / decoded.width, minHeight.toFloat() / decoded.height).coerceAtMost(1f)
        val matrix = Matrix()
        matrix.postScale(scale, scale)
        if (rotate % 360 != 0) matrix.postRotate(rotate.toFloat())
        val result = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        if (!keepExif || format != Bitmap.CompressFormat.JPEG) {
            result.compress(format, quality, output)
            return
        }
        val encoded = ByteArrayOutputStream()
        result.compress(format, quality, encoded)
        output.write(copyExif(data, encoded.toByteArray(), context))
    }

    /** Copies the source EXIF tags, except orientation (the pixels are already turned). */
    private fun copyExif(source: ByteArray, target: ByteArray, context: Context): ByteArray {
        val from = try { ExifInterface(ByteArrayInputStream(source)) } catch (e: Exception) { return target }
        val file = java.io.File.createTempFile("compress", ".jpg", context.cacheDir)
        try {
            file.writeBytes(target)
            val to = ExifInterface(file.absolutePath)
            for (tag in EXIF_TAGS) {
                from.getAttribute(tag)?.let { to.setAttribute(tag, it) }
            }
            to.saveAttributes()
            return file.readBytes()
        } finally {
            file.delete()
        }
    }

    private companion object {
        val EXIF_TAGS = arrayOf(
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF, ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_FLASH,
        )
    }
}
