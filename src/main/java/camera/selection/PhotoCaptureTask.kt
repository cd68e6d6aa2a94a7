package camera.selection

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.exifinterface.media.ExifInterface
import camera.quality.ImageSink
import camera.quality.MediaStoreOutput
import camera.quality.OutputStreamMediaOutput
import com.example.camera_kit.camera.activities.CameraActivity
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * Saves a captured photo to [sink]: the image is turned upright (and mirrored when [metadata] asks
 * for it), encoded as JPEG at [jpegQuality] (0-100) and written out. With [saveMetadata] the EXIF
 * data of the capture (camera, exposure, date; the location of [metadata]) is kept. [onSaved]
 * receives the Uri of the saved photo; a failure goes to [onError] as an ImageCaptureException
 * with ERROR_FILE_IO.
 *
 * The bytes and rotation are read from [image] when the task is made, since the image is closed
 * once its capture callback returns.
 */
class PhotoCaptureTask(
    image: ImageProxy,
    private val sink: ImageSink,
    private val metadata: ImageCapture.Metadata,
    private val jpegQuality: Int,
    private val saveMetadata: Boolean,
    private val onSaved: (Any?) -> Unit,
    private val onError: (Any?) -> Any?,
    private val activity: CameraActivity,
) : Runnable {

    private val bytes: ByteArray = ImageBytes.read(image)
    private val rotationDegrees: Int = image.imageInfo.rotationDegrees

    override fun run() {
        val temp = try {
            File.createTempFile("capture", ".jpg", activity.cacheDir)
        } catch (e: Exception) {
            onError(ImageCaptureException(ImageCapture.ERROR_FILE_IO, e.message ?: "The photo could not be saved", e))
            return
        }
        try {
            val original = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                ?: throw IllegalStateException("The captured image cannot be decoded")
            val matrix = Matrix()
            matrix.postRotate(rotationDegrees.toFloat())
            if (metadata.isReversedHorizontal) matrix.postScale(-1f, 1f)
            val upright = if (matrix.isIdentity) original
            else Bitmap.createBitmap(original, 0, 0, original.width, original.height, matrix, true)
            FileOutputStream(temp).use { out ->
                if (!upright.compress(Bitmap.CompressFormat.JPEG, jpegQuality.coerceIn(0, 100), out)) {
                    throw IllegalStateException("The photo cannot be encoded")
                }
            }
            if (saveMetadata) copyExif(temp)

            val uri: Uri = when (sink) {
                is MediaStoreOutput -> {
                    val inserted = activity.contentResolver.insert(sink.contentUri, sink.contentValues)
                        ?: throw IllegalStateException("The media store refused the photo")
                    try {
                        val out = activity.contentResolver.openOutputStream(inserted)
                            ?: throw IllegalStateException("The media store entry cannot be opened")
                        writeTo(temp, out)
                    } catch (e: Exception) {
                        activity.contentResolver.delete(inserted, null, null)
                        throw e
                    }
                    inserted
                }
                is OutputStreamMediaOutput -> {
                    writeTo(temp, sink.outputStream)
                    sink.uri
                }
                else -> throw IllegalArgumentException("Unsupported image sink: $sink")
            }
            onSaved(uri)
        } catch (e: Exception) {
            onError(ImageCaptureException(ImageCapture.ERROR_FILE_IO, e.message ?: "The photo could not be saved", e))
        } finally {
            temp.delete()
        }
    }

    /** Copies the file into [out] and closes [out]. */
    private fun writeTo(file: File, out: OutputStream) {
        out.use { stream -> file.inputStream().use { it.copyTo(stream) } }
    }

    /** Carries the capture's EXIF tags over to the re-encoded file, which is now upright. */
    private fun copyExif(file: File) {
        val source = ExifInterface(ByteArrayInputStream(bytes))
        val target = ExifInterface(file)
        for (tag in EXIF_TAGS) {
            source.getAttribute(tag)?.let { target.setAttribute(tag, it) }
        }
        target.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
        metadata.location?.let { target.setGpsInfo(it) }
        target.saveAttributes()
    }

    companion object {
        private val EXIF_TAGS = listOf(
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_OFFSET_TIME,
            ExifInterface.TAG_OFFSET_TIME_ORIGINAL,
            ExifInterface.TAG_OFFSET_TIME_DIGITIZED,
            ExifInterface.TAG_SUBSEC_TIME,
            ExifInterface.TAG_SUBSEC_TIME_ORIGINAL,
            ExifInterface.TAG_SUBSEC_TIME_DIGITIZED,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_APERTURE_VALUE,
            ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_EXPOSURE_BIAS_VALUE,
            ExifInterface.TAG_EXPOSURE_PROGRAM,
            ExifInterface.TAG_METERING_MODE,
        )
    }
}
