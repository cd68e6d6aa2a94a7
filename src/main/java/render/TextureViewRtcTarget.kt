/*
 * Renders WebRTC video into a TextureView by installing the renderer's SurfaceTextureListener on
 * the view, and by creating the EGL surface at once if the view's texture is already available and
 * the renderer is initialized. A layout listener and setScalingType both re-pick the scaling type
 * from frame and view orientation and refresh the aspect ratio from the view size. initialize and
 * release are guarded by started, and the layout listener is tracked separately so release can
 * remove it.
 */
package render

import android.view.TextureView
import android.view.View
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.VideoSink

class TextureViewRtcTarget(
    private val textureView: TextureView
) : RtcTarget {
    val renderer = TextureRenderer(
        ("TextureViewRtcTarget-${System.identityHashCode(textureView)}")
    )
    private val targetId = ("tvrt-${System.identityHashCode(textureView)}")

    private var started = false
    private var listeningLayout = false

    /**
     * Frame size and rotation in degrees, read by computeScalingType; while any size is 0 the
     * requested scaling type is used as is.
     */
    var frameWidth = 0
    var frameHeight = 0
    var rotation = 0
    private var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT
    private var rotatedScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT
    private val stateListener = RendererStateListener(this)
    private val layoutChangeListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        // The view size changed: re-pick the scaling type and aspect ratio
        renderer.setScalingType(computeScalingType())
        updateAspectRatio()
    }

    /**
     * Does nothing until the view has been laid out with a nonzero size.
     */
    fun updateAspectRatio() {
        val viewWidth = textureView.width
        val viewHeight = textureView.height
        if (viewWidth > 0 && viewHeight > 0) {
            renderer.setAspectRatio(viewWidth.toFloat() / viewHeight.toFloat())
        }
    }

    override fun getVideoSink(): VideoSink = renderer

    override fun supportsMirror(): Boolean = false

    override fun initialize(context: EglBase.Context?) {
        if (started) return
        // The renderer's listener would replace an existing one, so such a view is refused; the
        // throw comes before any state changes, leaving the target unstarted.
        if (textureView.surfaceTextureListener != null) {
            throw IllegalArgumentException(
                "TextureView already has a SurfaceTextureListener; use a raw SurfaceTexture/Surface canvas instead"
            )
        }
        textureView.addOnLayoutChangeListener(layoutChangeListener)
        listeningLayout = true
        started = true
        run {
            val listener = stateListener
            renderer.frameListener = listener
        }
        run {
            val existing = renderer.textureView
            // A renderer still bound to a different TextureView is detached from it before being
            // bound to this one.
            if (existing != null && existing != textureView) {
                renderer.detachTextureView()
            }
        }
        renderer.textureView = textureView
        textureView.surfaceTextureListener = renderer.surfaceListener

        // Covers a texture that became available before the renderer's listener was installed.
        if (textureView.isAvailable && renderer.initialized) {
            renderer.surfaceTexture = textureView.surfaceTexture!!
            renderer.createEglSurface(textureView.surfaceTexture!!)
            renderer.hasEglSurface = true
        }

        renderer.initialize(context, null)
        updateAspectRatio()
    }

    override fun pause() {
        renderer.pauseVideo()
    }

    override fun disableFpsLimit() {
        renderer.disableFpsReduction()
    }

    override fun setOverlayEnabled(enabled: Boolean) = Unit

    override fun setScalingType(scalingType: RendererCommon.ScalingType) {
        this.scalingType = scalingType
        this.rotatedScalingType = scalingType
        renderer.setScalingType(computeScalingType())
        updateAspectRatio()
    }

    /**
     * Swaps frame width and height for a rotation such as 90 or 270, then compares orientations:
     * e.g. a 1280x720 frame at rotation 90 is portrait and matches a 1080x1920 view, giving
     * scalingType, while a mismatch gives rotatedScalingType. Square sizes count as portrait.
     */
    fun computeScalingType(): RendererCommon.ScalingType {
        val rotated = rotation % 180 != 0
        val fw = if (rotated) frameHeight else frameWidth
        val fh = if (rotated) frameWidth else frameHeight
        val vw = textureView.width
        val vh = textureView.height

        if (fw <= 0 || fh <= 0 || vw <= 0 || vh <= 0) {
            return scalingType
        }

        val frameLandscape = fw > fh
        val viewLandscape = vw > vh

        return if (frameLandscape == viewLandscape) {
            scalingType
        } else {
            rotatedScalingType
        }
    }

    /**
     * The layout listener is removed even if the target never started, and a second release does
     * nothing.
     */
    override fun release() {
        if (listeningLayout) {
            textureView.removeOnLayoutChangeListener(layoutChangeListener)
            listeningLayout = false
        }

        if (!started) return
        started = false
        renderer.frameListener = null
        renderer.release()
    }

    override fun getTargetId(): String = targetId

    override fun setMirror(enabled: Boolean) = renderer.setMirror(enabled)

}
