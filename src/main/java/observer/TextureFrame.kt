package observer

import android.graphics.Matrix
import org.webrtc.TextureBufferImpl

/**
 * A texture-backed frame as a [VideoFrameObserver] sees it: the buffer with its GL texture and
 * transform, the frame size, rotation and timestamp. The buffer stays owned by the frame it came
 * from; an observer that keeps it past the callback must retain it.
 */
class TextureFrame(
    @JvmField val buffer: TextureBufferImpl,
    @JvmField val width: Int,
    @JvmField val height: Int,
    @JvmField val rotation: Int,
    @JvmField val timestampNs: Long,
) {
    val textureId: Int get() = buffer.textureId

    val transformMatrix: Matrix get() = buffer.transformMatrix
}
