package app.media3

import android.content.Context
import android.graphics.Bitmap

/** Loads the thumbnail of one requestTexturesBatch job, at the job's size. */
class ThumbnailLoader2(private val job: ThumbnailJob, private val context: Context) : () -> Bitmap? {
    override fun invoke(): Bitmap? =
        ThumbnailLoader(job.assetId, job.type, context, job.width, job.height).invoke()
}
