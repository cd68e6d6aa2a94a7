package app.media3

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Shared state of the thumbnail and video-editor channels: the retrievers opened on the current
 * asset, the texture pool, and the threads their work runs on.
 */
object MediaResources {
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    /** Frame extraction, one task per requested time. */
    @JvmField val threadPool: ExecutorService = Executors.newFixedThreadPool(4)

    /** Asset set-up, result aggregation and disposal, in order. */
    @JvmField val singleThreadExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Retrievers opened on the current asset; empty until initAsset succeeds. */
    @JvmField @Volatile var retrievers: List<MediaMetadataRetriever> = emptyList()

    @JvmField @Volatile var textureSlots: List<TextureSlot> = emptyList()

    /** Releases the retrievers of the previous asset before a new one is opened. */
    @JvmStatic
    fun reset() = clearVideoRetrievers()

    @JvmStatic
    fun clearVideoRetrievers() {
        val old = retrievers
        retrievers = emptyList()
        old.forEach { runCatching { it.release() } }
    }

    @JvmStatic
    fun releaseTextureSlots() {
        val old = textureSlots
        textureSlots = emptyList()
        old.forEach { it.release() }
    }

    /**
     * The frame nearest timeSec, scaled to fit width x height, as JPEG bytes of the given quality;
     * null when the retriever has no frame there.
     */
    @JvmStatic
    fun extractFrameJpeg(retriever: MediaMetadataRetriever, timeSec: Double, width: Int, height: Int, quality: Int): ByteArray? {
        val timeUs = (timeSec * 1_000_000).toLong().coerceAtLeast(0)
        val frame = retriever.getScaledFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, width, height)
            ?: return null
        val out = ByteArrayOutputStream()
        frame.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(0, 100), out)
        frame.recycle()
        return out.toByteArray()
    }
}
