package render

import app.ui.FocusCircleView
import capture.ScreenController

/**
 * Deferred hide/detach, selected by kind.
 * Kind 0: the TextureRenderer's retained SurfaceTexture was not reclaimed in time after
 * onSurfaceTextureDestroyed, so its EGL surface is released (RendererSurfaceListener posts it 1 s
 * later and cancels it when a surface comes back).
 * Kind 2: hides a capture session's on-screen indicator (ReceiverDispatcher kind 17).
 * Kind 10: hides the camera's focus circle some time after a tap (TapToFocusListener).
 */
class DelayedHideTask(private val target: Any, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val renderer = target as TextureRenderer
                if (renderer.pendingDetach) renderer.releaseSurface()
            }
            2 -> (target as ScreenController).overlay.hide()
            10 -> {
                val circle = target as FocusCircleView
                circle.isVisible = false
                circle.invalidate()
            }
            else -> throw IllegalArgumentException("DelayedHideTask kind $kind")
        }
    }
}
