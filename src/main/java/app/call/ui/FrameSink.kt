package app.call.ui

import androidx.camera.core.ImageProxy

/**
 * Takes camera frames for the active RTC backend (Agora or UU), which pushes them as its external
 * video source. The ImageProxy stays owned by the caller.
 */
interface FrameSink {
    fun consumeDirectByteBuffer(aImage: ImageProxy)
}
