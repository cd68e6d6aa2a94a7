package app.rtc3

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One-shot callback the proxy video sink runs after forwarding the first remote video frame of
 * the session [sessionToken]; [self] holds it, so only this listener is cleared. [kind] 0 is the
 * only branch.
 */
class FirstFrameListener(
    private val client: WhepClient,
    private val self: Ref.ObjectRef<FirstFrameListener>,
    private val sessionToken: Long,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        // Unregisters itself, then reports the first frame of session [sessionToken] on the main
        // thread (WhipCoroutine kind 0: Playing, and the first-media probe once).
        if (client.firstFrameListener === self.element) {
            client.firstFrameListener = null
        }
        client.scope.launch(Dispatchers.Main, block = WhipCoroutine(0, sessionToken, null, client).asBlock())
    }
}
