/*
 * TextureRenderer extends WebRTC's EglRenderer to draw into a TextureView through a
 * ScalingGlDrawer, and it exposes initialized, textureView, surfaceTexture, hasEglSurface and
 * pendingDetach so that RendererSurfaceListener can attach surfaces or delay detaching them.
 * Before passing each frame to the base renderer, onFrame pushes the layout aspect ratio and
 * reports the first frame and any resolution changes to frameListener. release resets that
 * per-frame state and detaches the view. releaseSurface may block its caller for up to 500 ms
 * while the render thread drops the EGL surface.
 */
package render

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import androidx.lifecycle.t0_2
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.RendererCommon
import org.webrtc.VideoFrame

class TextureRenderer(name: String) : EglRenderer(name) {
    var initialized = false
    var textureView: TextureView? = null
    var surfaceTexture: SurfaceTexture? = null
    var hasEglSurface = false
    var pendingDetach = false

    @Volatile private var scalingType: RendererCommon.ScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL
    var frameListener: RenderEventListener? = null
    private var firstFrameRendered = false
    private var frameWidth: Int = 0
    private var frameHeight: Int = 0
    /**
     * Int.MIN_VALUE never matches a real rotation, so the first frame always triggers
     * onFrameResolutionChanged.
     */
    private var frameRotation: Int = Int.MIN_VALUE

    // Layout ratio applied outside SCALE_ASPECT_FIT; fit letterboxing is done
    // in GL by ScalingGlDrawer.
    @Volatile private var layoutRatio: Float = 0f
    /**
     * NaN means no ratio has been pushed yet, which forces the next comparison to apply one.
     */
    @Volatile private var appliedAspectRatio: Float = Float.NaN
    private val observer = FrameCounter(true).also { FrameCounterRegistry.register(this, it) }

    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * RendererSurfaceListener posts detachTask with a one-second delay, and releaseSurface cancels
     * it.
     */
    val detachTask = DelayedHideTask(this, 0)
    private val drawer = ScalingGlDrawer()
    val surfaceListener = RendererSurfaceListener(this)

    override fun onFrame(frame: VideoFrame) {
        // The ratio uses rotated sizes, and the height is floored at 1 to avoid dividing by zero;
        // for example, a 1280x720 buffer rotated 90 gives 720/1280 = 0.5625.
        var ratio = frame.rotatedWidth.toFloat() / frame.rotatedHeight.coerceAtLeast(1)
        if (scalingType != RendererCommon.ScalingType.SCALE_ASPECT_FIT) {
            ratio = layoutRatio
        }
        val applied = appliedAspectRatio
        // The 0.001 tolerance avoids calling setLayoutAspectRatio on every frame for tiny float
        // differences.
        if (applied.isNaN() || !(abs(applied - ratio) < 0.001f)) {
            appliedAspectRatio = ratio
            super.setLayoutAspectRatio(ratio)
        }
        if (!firstFrameRendered) {
            firstFrameRendered = true
            frameListener?.onFirstFrameRendered()
        }
        // Change detection uses the unrotated buffer size plus rotation, unlike the ratio above,
        // so a rotation change alone is reported.
        val width = frame.buffer.width
        val height = frame.buffer.height
        val rotation = frame.rotation
        if (width != frameWidth || height != frameHeight || rotation != frameRotation) {
            frameWidth = width
            frameHeight = height
            frameRotation = rotation
            frameListener?.onFrameResolutionChanged(width, height, rotation)
        }
        super.onFrame(frame)
    }

    // Resets frame state, then releases the renderer and detaches the TextureView.
    override fun release() {
        frameListener = null
        firstFrameRendered = false
        frameWidth = 0
        frameHeight = 0
        frameRotation = Int.MIN_VALUE
        appliedAspectRatio = Float.NaN
        // The view is detached in finally so it is unhooked even if the base release throws.
        try {
            super.release()
        } finally {
            detachTextureView()
            initialized = false
        }
    }

    // Initializes the renderer with the shared EGL context and attaches the
    // TextureView's surface if it is already available.
    fun initialize(
        sharedContext: EglBase.Context?,
        rendererListener: RendererCommon.RendererEvents?,
    ) {
        if (initialized) return
        // A null shared context throws NullPointerException; one whose native handle already has
        // an EglContextRegistry entry is rejected with ClassCastException.
        if (EglContextRegistry.contexts[sharedContext!!.nativeEglContext] != null) {
            throw ClassCastException()
        }
        setRenderFrameObserver(FrameCountObserver(observer))

        val drawerBindings = drawer
        // Passing the drawer routes every draw call through ScalingGlDrawer's viewport mapping.
        init(sharedContext, EglBase.CONFIG_PLAIN, drawerBindings)
        initialized = true

        val view = textureView
        // If the view is not yet available, the surface listener creates the EGL surface later,
        // since initialized is already true by then.
        if (view?.isAvailable == true) {
            surfaceTexture = view.surfaceTexture!!
            createEglSurface(view.surfaceTexture!!)
            hasEglSurface = true
        }
    }

    // Releases the EGL surface and waits briefly for the render thread to finish.
    fun releaseSurface() {
        // Cancel any pending delayed detach.
        mainHandler.removeCallbacks(detachTask)
        // Only a texture held through a deferred detach is passed to the callback; otherwise it
        // receives null.
        val textureToRelease = if (pendingDetach) surfaceTexture else null
        surfaceTexture = null
        pendingDetach = false
        val releaseCallback = t0_2(textureToRelease, 26)
        // Without an EGL surface the callback runs right away on the caller's thread.
        if (!hasEglSurface) {
            releaseCallback.invoke()
            return
        }
        hasEglSurface = false
        val latch = CountDownLatch(1)
        releaseEglSurface(DispatchTask(0, releaseCallback, latch))
        // If the render thread has not run the task within 500 ms, this returns anyway and the
        // callback may run later.
        latch.await(500, TimeUnit.MILLISECONDS)
    }

    // Releases the surface and unhooks this renderer from the TextureView.
    fun detachTextureView() {
        releaseSurface()
        textureView?.let { view ->
            if (view.surfaceTextureListener === surfaceListener) {
                view.surfaceTextureListener = null
            }
        }
        textureView = null
    }

    fun setScalingType(type: RendererCommon.ScalingType) {
        scalingType = type
        // The renderer's copy drives the aspect ratio in onFrame, while the drawer's copy drives
        // GL viewport letterboxing; both must change together.
        drawer.scalingType = type
    }

    // Layout aspect ratio used outside SCALE_ASPECT_FIT; negative values clamp to 0.
    fun setAspectRatio(ratio: Float) {
        layoutRatio = if (ratio < 0f) 0f else ratio
        // In SCALE_ASPECT_FIT the ratio is stored but not applied, because onFrame uses the
        // frame's own ratio in that mode.
        if (scalingType != RendererCommon.ScalingType.SCALE_ASPECT_FIT) {
            val target = layoutRatio
            val applied = appliedAspectRatio
            if (applied.isNaN() || !(abs(applied - target) < 0.001f)) {
                appliedAspectRatio = target
                super.setLayoutAspectRatio(target)
            }
        }
    }

}
