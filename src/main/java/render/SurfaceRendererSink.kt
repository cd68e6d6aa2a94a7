/*
 * SurfaceRendererSink adapts a WebRTC SurfaceViewRenderer to RtcTarget: the view itself serves as
 * the video sink, and the setters forward to the view's own methods. A local flag makes repeated
 * initialize or release calls no-ops. A frame counter registered with FrameCounterRegistry for the
 * view is attached as the render-frame observer when the sink is initialized.
 */
package render

import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSink

/**
 * RtcTarget backed by a SurfaceViewRenderer.
 */
class SurfaceRendererSink(private val surfaceView: SurfaceViewRenderer) : RtcTarget {
    private var initialized = false
    /**
     * The id comes from the view's identity hash, so every sink wrapping the same view object
     * reports the same id.
     */
    private val targetId: String = "svr-${System.identityHashCode(surfaceView)}"
    override fun getTargetId(): String = targetId
    override fun getVideoSink(): VideoSink = surfaceView
    val frameObserver: FrameCounter = FrameCounter(true).also { FrameCounterRegistry.register(surfaceView, it) }

    override fun supportsMirror(): Boolean = true

    override fun initialize(context: EglBase.Context?) {
        val observer = frameObserver
        val renderer = surfaceView
        if (initialized) return
        try {
            renderer.init(context, null)
            renderer.setRenderFrameObserver(FrameCountObserver(observer))
            initialized = true
        } catch (error: IllegalStateException) {
            // A view already initialized elsewhere is adopted, with only the observer attached;
            // any other IllegalStateException is rethrown.
            if (error.message?.contains("Already initialized", ignoreCase = true) != true) throw error
            renderer.setRenderFrameObserver(FrameCountObserver(observer))
            initialized = true
        }
    }

    override fun pause() { surfaceView.pauseVideo() }

    override fun disableFpsLimit() { surfaceView.disableFpsReduction() }

    override fun setOverlayEnabled(enabled: Boolean) { surfaceView.setEnableHardwareScaler(enabled) }

    override fun setScalingType(scalingType: RendererCommon.ScalingType) { surfaceView.setScalingType(scalingType) }

    override fun setMirror(mirror: Boolean) { surfaceView.setMirror(mirror) }

    override fun release() {
        val renderer = surfaceView
        if (!initialized) return
        // Release failures are swallowed and the flag is still cleared, so a later initialize
        // calls init again.
        runCatching { renderer.release() }
        initialized = false
    }
}
