package render

/**
 * Listener for a SurfaceViewRtcTarget's renderer. A SurfaceView is scaled from its holder's size
 * (SurfaceHolderCallback), so frame events need no action.
 */
class FrameListener : RenderEventListener {
    override fun onFirstFrameRendered() = Unit

    override fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int) = Unit
}
