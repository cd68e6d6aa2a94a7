package app.rtc3

import kotlin.jvm.internal.Ref

/**
 * One-shot callback the proxy video sink runs after forwarding a frame: the first remote video
 * frame of the session [sessionToken] reports Playing once and unregisters this listener
 * ([self] holds it, so only this listener is cleared). [kind] 0 is the only branch.
 */
class FirstFrameListener(
    private val client: WhepClient,
    private val self: Ref.ObjectRef<FirstFrameListener>,
    private val sessionToken: Long,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        // A frame of an older session, or after the first frame was already reported, changes nothing.
        if (client.sessionToken.get() != sessionToken || client.firstFrameDone) return
        client.firstFrameDone = true
        if (client.firstFrameListener === self.element) {
            client.firstFrameListener = null
        }
        client.reportState(PlayerState.SCPlayerStatePlaying, "First video frame received", null)
    }
}
