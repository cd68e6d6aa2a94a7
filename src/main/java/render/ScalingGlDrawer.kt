/*
 * ScalingGlDrawer wraps WebRTC's GlRectDrawer, and each of the three draw calls runs its viewport
 * through computeViewport before delegating. TextureRenderer writes scalingType whenever its own
 * scaling type changes, and the field is volatile so that write is seen by the GL thread that
 * draws. release only frees the delegate.
 */
package render

import app.util.coroutines.MathUtil
import org.webrtc.GlRectDrawer
import org.webrtc.RendererCommon

// Letterboxes SCALE_ASPECT_FIT frames by shrinking the viewport handed to
// GlRectDrawer; other scaling types draw into the full viewport.

class ScalingGlDrawer : RendererCommon.GlDrawer {
    private val delegate = GlRectDrawer()

    @Volatile var scalingType: RendererCommon.ScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL

    fun computeViewport(
        frameWidth: Int,
        frameHeight: Int,
        viewportX: Int,
        viewportY: Int,
        viewportWidth: Int,
        viewportHeight: Int,
    ): Viewport {
        // Zero or negative frame or viewport sizes also fall back to the unchanged viewport, which
        // avoids dividing by zero below.
        val applyFit =
            scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FIT &&
                frameWidth > 0 &&
                frameHeight > 0 &&
                viewportWidth > 0 &&
                viewportHeight > 0
        if (!applyFit) return Viewport(viewportX, viewportY, viewportWidth, viewportHeight)

        val frameAspect = frameWidth.toFloat() / frameHeight.toFloat()
        val viewAspect = viewportWidth.toFloat() / viewportHeight.toFloat()
        // A frame wider than the viewport keeps the full width and is centred vertically. For
        // example, a 1600x900 frame in an 800x800 viewport gives a height of about 450 and a y
        // offset of (800-450)/2 = 175.
        return if (frameAspect > viewAspect) {
            // coerceAtLeast(1) keeps extreme aspect ratios from producing an empty viewport.
            val fittedHeight = MathUtil.roundToInt(viewportWidth.toFloat() / frameAspect).coerceAtLeast(1)
            Viewport(viewportX, viewportY + (viewportHeight - fittedHeight) / 2, viewportWidth, fittedHeight)
        } else {
            // A frame that is taller than the viewport, or has the same aspect ratio, keeps the
            // full height and is centred horizontally; equal ratios yield the whole viewport.
            val fittedWidth = MathUtil.roundToInt(viewportHeight.toFloat() * frameAspect).coerceAtLeast(1)
            Viewport(viewportX + (viewportWidth - fittedWidth) / 2, viewportY, fittedWidth, viewportHeight)
        }
    }

    override fun drawOes(
        oesTextureId: Int,
        texMatrix: FloatArray,
        frameWidth: Int,
        frameHeight: Int,
        viewportX: Int,
        viewportY: Int,
        viewportWidth: Int,
        viewportHeight: Int,
    ) {
        val mapped = computeViewport(frameWidth, frameHeight, viewportX, viewportY, viewportWidth, viewportHeight)
        delegate.drawOes(oesTextureId, texMatrix, frameWidth, frameHeight, mapped.x, mapped.y, mapped.width, mapped.height)
    }

    override fun drawRgb(
        textureId: Int,
        texMatrix: FloatArray,
        frameWidth: Int,
        frameHeight: Int,
        viewportX: Int,
        viewportY: Int,
        viewportWidth: Int,
        viewportHeight: Int,
    ) {
        val mapped = computeViewport(frameWidth, frameHeight, viewportX, viewportY, viewportWidth, viewportHeight)
        delegate.drawRgb(textureId, texMatrix, frameWidth, frameHeight, mapped.x, mapped.y, mapped.width, mapped.height)
    }

    override fun drawYuv(
        yuvTextures: IntArray,
        texMatrix: FloatArray,
        frameWidth: Int,
        frameHeight: Int,
        viewportX: Int,
        viewportY: Int,
        viewportWidth: Int,
        viewportHeight: Int,
    ) {
        val mapped = computeViewport(frameWidth, frameHeight, viewportX, viewportY, viewportWidth, viewportHeight)
        delegate.drawYuv(yuvTextures, texMatrix, frameWidth, frameHeight, mapped.x, mapped.y, mapped.width, mapped.height)
    }

    override fun release() {
        delegate.release()
    }
}
