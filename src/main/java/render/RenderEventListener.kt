package render

/** Told by a TextureRenderer, on its render thread, about the first frame and size changes. */
interface RenderEventListener {
    fun onFirstFrameRendered()

    /** width and height are the unrotated buffer size; rotation is in degrees. */
    fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int)
}
