/*
 * Runs one image compression request off the calling thread and answers it exactly once through
 * the request's reply methods. The run method picks the path by mode: mode 0 compresses into
 * memory and replies with the bytes, and any other mode writes to a target file and replies with
 * its path. Both paths read positional arguments and look up a codec handler by format id. When
 * asked, they read EXIF orientation to swap the target bounds, then pass the summed rotation to
 * the handler. Handler failures become an "unknown" error reply rather than an exception.
 */
package app.imagecodec

import android.content.Context
import registry.FormatRegistry
import app.imagecodec.PendingResult.Companion.replyError
import androidx.exifinterface.media.ExifInterface
import debug.DebugConfig
import imagecompress.CompressRequest
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class ImageExportTask(
    private val call: CompressRequest,
    private val context: Context,
    private val mode: Int,
) : Runnable {

    override fun run() {
        // Any mode other than MODE_ENCODE, including unexpected values, takes the file-output
        // path.
        when (mode) {
            MODE_ENCODE -> encode()
            else -> encodeToFile()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun encode() {
        // Arguments are positional and cast outside the try, so a short list or a wrong type
        // throws out of run instead of producing an error reply.
        val args = call.call.arguments as List<Any>
        val path = args[0] as String
        val tw = args[1] as Int
        val th = args[2] as Int
        val quality = args[3] as Int
        val rotation = args[4] as Int
        val autoEnhance = args[5] as Boolean
        val fid = args[6] as Int
        val kExif = args[7] as Boolean
        val extraOption = args[8] as Int
        val finalOption = args[9] as Int

        // An unknown format id replies "unsupported_format" and returns before the source file is
        // touched.
        val handler = FormatRegistry.codecs[fid]
        if (handler == null) {
            call.replyError("unsupported_format", "No handler for format=$fid")
            return
        }

        val out = ByteArrayOutputStream()
        try {
            var ori = 0
            if (autoEnhance) {
                // A failed read is reported; an unreadable orientation is ignored.
                val bytes = File(path).readBytes()
                try {
                    ori = ExifInterface(ByteArrayInputStream(bytes)).rotationDegrees
                } catch (ignored: Exception) {
                }
            }
            // Example: target 800x600 with orientation 90 gives ww=600 and hh=800. The rotation
            // passed on is rotation + ori without normalizing, so 90 plus 270 reaches the handler
            // as 360.
            val swap = ori == 90 || ori == 270
            val ww = if (swap) th else tw
            val hh = if (swap) tw else th

            handler.compressFile(
                context, path, out, ww, hh, quality, rotation + ori, kExif, extraOption, finalOption,
            )
            // The bytes are replied only after the handler has finished writing into the buffer.
            call.replySuccess(out.toByteArray())
        } catch (e: Exception) {
            if (DebugConfig.logEnabled) e.printStackTrace()
            call.replyError("unknown", e.message ?: "compress failed")
        } finally {
            out.close()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun encodeToFile() {
        // Index 4 here is the target path, so every later argument sits one position further than
        // in encode.
        val args = call.call.arguments as List<Any>
        val path = args[0] as String
        val tw = args[1] as Int
        val th = args[2] as Int
        val quality = args[3] as Int
        val targetPath = args[4] as String
        val rotation = args[5] as Int
        val autoEnhance = args[6] as Boolean
        val fid = args[7] as Int
        val kExif = args[8] as Boolean
        val extraOption = args[9] as Int
        val finalOption = args[10] as Int

        val handler = FormatRegistry.codecs[fid]
        if (handler == null) {
            call.replyError("unsupported_format", "No handler for format=$fid")
            return
        }

        var outFile: FileOutputStream? = null
        try {
            var ori = 0
            if (autoEnhance) {
                try {
                    // Orientation is read straight from the path. A missing or unreadable file
                    // leaves ori at 0, and any real read failure surfaces later from the handler.
                    ori = ExifInterface(File(path).absolutePath).rotationDegrees
                } catch (ignored: Exception) {
                }
            }
            val swap = ori == 90 || ori == 270
            val ww = if (swap) th else tw
            val hh = if (swap) tw else th

            // Parent directories are created first because FileOutputStream cannot create them; an
            // existing target file is truncated.
            File(targetPath).parentFile?.mkdirs()
            outFile = FileOutputStream(File(targetPath))
            handler.compressFile(
                context, path, outFile, ww, hh, quality, rotation + ori, kExif, extraOption, finalOption,
            )
            // This mode replies with the target path, not the encoded bytes.
            call.replySuccess(targetPath)
        } catch (e: Exception) {
            if (DebugConfig.logEnabled) e.printStackTrace()
            call.replyError("unknown", e.message ?: "compress failed")
        } finally {
            // The stream is closed on success and on failure alike, and stays null if opening it
            // threw.
            outFile?.close()
        }
    }

    private companion object {
        const val MODE_ENCODE = 0
    }
}
