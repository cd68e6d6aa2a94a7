// Stand-in for CamerAwesome's ImageAnalysisBuilder (com.apparence.camerawesome.cameraX), a Flutter plugin that no registry serves; its analyzer is LeaveTask.analyze.
package codec

import android.annotation.SuppressLint
import androidx.camera.core.ImageProxy
import io.flutter.plugin.common.EventChannel
import java.util.concurrent.Executor
import kotlinx.coroutines.delay

/**
 * The image stream of the camera's analysis use case: frames go to [imageStreamBridge] on
 * [imageStreamExecutor] in [imageFormat], at most [maxFramesPerSecond] a second (no limit when
 * null).
 */
class ImageStreamHandler(
    @JvmField val imageFormat: OutputImageFormat,
    @JvmField val imageStreamExecutor: Executor,
    @JvmField var imageStreamBridge: EventChannel.EventSink?,
    @JvmField val maxFramesPerSecond: Double?,
) {
    /** Output formats of the stream, in the order the analyzer picks them by ordinal. */
    enum class OutputImageFormat { JPEG, YUV_420_888, NV21 }

    /** When the last frame was handed on (ms since the epoch). */
    @JvmField @Volatile var lastFrameTime = 0L

    /** The fields every frame carries: size, format name and rotation. */
    @SuppressLint("UnsafeOptInUsageError")
    fun buildFrameMap(proxy: ImageProxy): MutableMap<String, Any?> = mutableMapOf(
        "height" to proxy.height,
        "width" to proxy.width,
        "format" to imageFormat.name.lowercase(),
        "rotation" to proxy.imageInfo.rotationDegrees,
    )

    /**
     * Keeps [proxy] open long enough to hold the frame rate down, then closes it: CameraX sends no
     * further frame until it is closed.
     */
    suspend fun cancelImageStream(proxy: ImageProxy) {
        val maxFps = maxFramesPerSecond
        if (maxFps != null && maxFps > 0.0) {
            val elapsed = System.currentTimeMillis() - lastFrameTime
            val wait = (1000.0 / maxFps).toLong() - elapsed
            if (wait > 0L) delay(wait)
        }
        proxy.close()
    }

    companion object {
        /** The crop rectangle of [proxy] as left, top, right and bottom. */
        @JvmStatic
        fun cropRectOf(proxy: ImageProxy): Map<String, Int> {
            val rect = proxy.cropRect
            return mapOf("left" to rect.left, "top" to rect.top, "right" to rect.right, "bottom" to rect.bottom)
        }

        /** Each plane's bytes with its strides and the frame size. */
        @JvmStatic
        fun planesOf(proxy: ImageProxy): List<Map<String, Any>> = proxy.planes.map { plane ->
            val buffer = plane.buffer
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            mapOf(
                "bytes" to bytes,
                "rowStride" to plane.rowStride,
                "pixelStride" to plane.pixelStride,
                "height" to proxy.height,
                "width" to proxy.width,
            )
        }
    }
}
