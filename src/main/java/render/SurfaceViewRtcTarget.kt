/*
 * Renders WebRTC video onto a SurfaceView through a TextureRenderer, which is also the sink that
 * frames arrive on. initialize must run first: it registers a holder callback and tries an
 * immediate attach, and attachSurface then creates an EGL surface once per ready period, guarded
 * by started and surfaceReady. release undoes the registration and returns the target to its
 * unstarted state, so initialize can run again.
 */
package render

import android.view.SurfaceHolder
import android.view.SurfaceView
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.VideoSink

class SurfaceViewRtcTarget(
    private val surfaceView: SurfaceView
) : RtcTarget {
    val renderer = TextureRenderer(
        "PlainSurfaceViewRtcTarget-${System.identityHashCode(surfaceView)}"
    )
    private val targetId = "psvrt-${System.identityHashCode(surfaceView)}"
    private val mirrorable = true
    private var started = false
    /**
     * Set by attachSurface and cleared by release or by the holder callback when the surface is
     * destroyed; while true, further attach calls do nothing.
     */
    var surfaceReady = false
    private val holderCallback: SurfaceHolder.Callback = SurfaceHolderCallback(this)

    override fun getVideoSink(): VideoSink = renderer

    override fun supportsMirror(): Boolean = mirrorable

    override fun initialize(context: EglBase.Context?) {
        if (started) return
        started = true
        renderer.frameListener = FrameListener()
        renderer.initialize(context, null)
        surfaceView.holder.addCallback(holderCallback)
        // Attaches right away in case the surface was already created before the callback was
        // added.
        attachSurface(surfaceView.holder)
    }

    override fun pause() {
        renderer.pauseVideo()
    }

    override fun disableFpsLimit() {
        renderer.disableFpsReduction()
    }

    override fun setOverlayEnabled(enabled: Boolean) = Unit

    override fun setScalingType(scalingType: RendererCommon.ScalingType) {
        renderer.setScalingType(scalingType)
    }

    override fun getTargetId(): String = targetId

    override fun release() {
        if (!started) return
        started = false
        surfaceReady = false
        surfaceView.holder.removeCallback(holderCallback)
        renderer.frameListener = null
        renderer.release()
    }


    override fun setMirror(enabled: Boolean) = renderer.setMirror(enabled)

    fun attachSurface(holder: SurfaceHolder) {
        if (!started || surfaceReady) return
        val surface = holder.surface
        // An invalid surface leaves surfaceReady false so a later callback can retry.
        if (!surface.isValid) return

        if (renderer.initialized) {
            // Clean up any texture-based resources
            if (renderer.textureView != null) {
                renderer.detachTextureView()
            }

            // Create EGL surface for this SurfaceView
            renderer.createEglSurface(surface)
            renderer.hasEglSurface = true
        }
        surfaceReady = true
    }
}
