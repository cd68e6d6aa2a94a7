/*
 * RendererSurfaceListener handles a TextureView's SurfaceTexture callbacks for a TextureRenderer,
 * reading and writing that renderer's surfaceTexture, hasEglSurface and pendingDetach fields and
 * its mainHandler and detachTask. When the renderer's current texture is destroyed, the view is
 * told to keep it and a detach is scheduled one second later. If the view becomes available again
 * before then, the pending detach is cancelled and the kept texture is handed back.
 */
package render

import android.graphics.SurfaceTexture
import android.view.TextureView
import app.rtc3.WhipHelper

// SurfaceTexture listener for a TextureRenderer; ignores callbacks while the
// renderer is not initialized.

class RendererSurfaceListener(private val owner: TextureRenderer) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(
        surface: SurfaceTexture,
        width: Int,
        height: Int,
    ) {
        if (!owner.initialized) return
        // Cancelling first stops a delayed detach from tearing down the surface that is about to
        // be reused.
        owner.mainHandler.removeCallbacks(owner.detachTask)

        val existing = owner.surfaceTexture
        if (existing != null) {
            if (existing !== surface) {
                try {
                    // Keep the existing SurfaceTexture (and its EGL surface) and hand it back to the view.
                    existing.setDefaultBufferSize(width, height)
                    owner.textureView!!.setSurfaceTexture(existing)
                } catch (error: RuntimeException) {
                    WhipHelper.logInfo(
                        "TextureRtcRenderer",
                        "Texture reattach failed; rebuilding output: ${error.javaClass.simpleName}",
                    )
                    // If reattaching fails, the old surface is dropped and a new EGL surface is
                    // built on the texture the view just supplied.
                    owner.releaseSurface()
                    owner.surfaceTexture = surface
                    owner.createEglSurface(surface)
                    owner.hasEglSurface = true
                    return
                }
            }
            // Clearing the flag means a later releaseSurface passes null instead of this texture
            // to its release callback.
            owner.pendingDetach = false
            return
        }

        owner.surfaceTexture = surface
        owner.createEglSurface(surface)
        owner.hasEglSurface = true
    }

    override fun onSurfaceTextureSizeChanged(
        surface: SurfaceTexture,
        width: Int,
        height: Int,
    ) {
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        val detach = owner.detachTask
        val handler = owner.mainHandler
        // Returning false tells TextureView not to release the texture, because the renderer still
        // owns it during the one-second grace period; for unknown textures, or when not
        // initialized, true lets the view release them.
        if (owner.initialized && owner.surfaceTexture === surface) {
            owner.pendingDetach = true
            handler.removeCallbacks(detach)
            handler.postDelayed(detach, 1000L)
            return false
        }
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
