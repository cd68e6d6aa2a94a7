/*
 * A bitmap loader that can be used wherever a () -> Bitmap? is expected, such as a kind 0
 * BackgroundTask. It returns the platform thumbnail for one media item at the given size.
 */
package app.media3

import android.content.Context
import android.graphics.Bitmap
import android.os.CancellationSignal
import android.util.Size

class ThumbnailLoader(
    val path: String,
    val mediaType: Int,
    val context: Context,
    val width: Int,
    val height: Int
) : () -> Bitmap? {

    override fun invoke(): Bitmap? {
        val handler = ThumbnailHelper.mainHandler
        val uri = ThumbnailHelper.buildMediaUri(mediaType, path)

        // A path with no media URI yields null rather than an error.
        if (uri == null) {
            return null
        }

        val contentResolver = context.contentResolver
        val source = uri
        val size = Size(width, height)
        val cancellationSignal: CancellationSignal? = null

        return contentResolver.loadThumbnail(
            source,
            size,
            cancellationSignal
        )
    }
}
