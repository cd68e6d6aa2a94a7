package camera.quality

import android.net.Uri
import app.util.coroutines.BaseRecord
import java.io.OutputStream

/**
 * Image output that is written to an [OutputStream].
 *
 * @param outputStream The stream to write the new image to
 * @param uri The URI associated with the output
 */
data class OutputStreamMediaOutput (
        val outputStream: OutputStream,
        val uri: Uri) : BaseRecord(), ImageSink
