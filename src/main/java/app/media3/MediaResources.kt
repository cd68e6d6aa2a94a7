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

    /** singleThreadExecutor, as the clean-up names it. */
    val executor: ExecutorService get() = singleThreadExecutor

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

    /** Releases the retrievers and the texture pool, as the engine's clean-up asks. */
    @JvmStatic
    fun releaseAll() {
        clearVideoRetrievers()
        releaseTextureSlots()
    }

    @JvmStatic
    fun releaseTextureSlots() {
        val old = textureSlots
        textureSlots = emptyList()
        old.forEach { it.release() }
    }

    /**
     * The frame at timeSec, scaled to fit width x height, as JPEG bytes; null when the retriever
     * has no frame there. As in FrameCaptureCallable, a tolerance up to 500 ms asks for the closest
     * frame and a larger one for the nearest sync frame.
     */
    @JvmStatic
    fun extractFrameJpeg(retriever: MediaMetadataRetriever, timeSec: Double, width: Int, height: Int, toleranceMs: Int): ByteArray? {
        val timeUs = (timeSec * 1_000_000).toLong().coerceAtLeast(0)
        val option = if (toleranceMs <= 500) MediaMetadataRetriever.OPTION_CLOSEST else MediaMetadataRetriever.OPTION_CLOSEST_SYNC
        val frame = retriever.getScaledFrameAtTime(timeUs, option, width, height)
            ?: return null
        val out = ByteArrayOutputStream()
        // The thumbnail channels' default JPEG quality (photo_asset's 0.85).
        frame.compress(Bitmap.CompressFormat.JPEG, 85, out)
        frame.recycle()
        return out.toByteArray()
    }
}
