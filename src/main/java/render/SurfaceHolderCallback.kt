/*
 * Passes SurfaceHolder lifecycle events to its SurfaceViewRtcTarget: a size change sets the
 * renderer's aspect ratio and tries to attach, creation attaches, and destruction clears the ready
 * flag so a later creation can attach again.
 */
package render

import android.view.SurfaceHolder

class SurfaceHolderCallback(private val owner: SurfaceViewRtcTarget) : SurfaceHolder.Callback {
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Update aspect ratio to match the surface dimensions
        if (width > 0 && height > 0) {
            // e.g. a 1080x1920 surface gives 0.5625.
            val aspectRatio = width.toFloat() / height.toFloat()
            owner.renderer.setAspectRatio(aspectRatio)
        }

        owner.attachSurface(holder)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        owner.attachSurface(holder)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (!owner.surfaceReady) return
        owner.surfaceReady = false

        owner.renderer.detachTextureView()
    }
}
