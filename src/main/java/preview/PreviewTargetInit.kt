package preview

import app.rtc3.WhipClient
import org.webrtc.EglBase
import render.RtcTarget

/**
 * Initializes the local preview target with the shared EGL context, on the thread it is posted
 * to; skipped when the preview is no longer wanted or the client's renderer was replaced.
 */
class PreviewTargetInit(
    private val stillWanted: () -> Boolean,
    private val client: WhipClient,
    private val target: RtcTarget,
    private val eglContext: EglBase.Context,
) : () -> Unit {
    override fun invoke() {
        if (!stillWanted() || client.localRenderer !== target) return
        target.initialize(eglContext)
    }
}
