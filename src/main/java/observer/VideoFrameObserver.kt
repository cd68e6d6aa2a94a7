package observer

import app.rtc3.FrameHandle

/**
 * Taps the video of a call. Only the callbacks an observer overrides take part: texture frames go
 * to [onTextureFrame], CPU (I420) frames to [onFrame].
 */
interface VideoFrameObserver {
    fun onTextureFrame(frame: TextureFrame) {}

    fun onFrame(frame: FrameHandle) {}
}
