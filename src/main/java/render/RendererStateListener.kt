package render

/**
 * Keeps a TextureViewRtcTarget's frame size and rotation current. The renderer calls it on its
 * render thread, so the target is updated on the main thread, where its scaling is re-picked.
 */
class RendererStateListener(private val target: TextureViewRtcTarget) : RenderEventListener {
    override fun onFirstFrameRendered() = Unit

    override fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int) {
        target.renderer.mainHandler.post {
            target.frameWidth = width
            target.frameHeight = height
            target.rotation = rotation
            target.renderer.setScalingType(target.computeScalingType())
            target.updateAspectRatio()
        }
    }
}
