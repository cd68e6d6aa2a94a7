package app.rtc3

/** A frame with no pixels (0x0); it owns no memory, so retain and release have nothing to count. */
class ZeroSizeBuffer : RefCountedVideoFrame {
    override fun getWidth(): Int = 0

    override fun getHeight(): Int = 0

    override fun retain() {}

    override fun release() {}
}
