/*
 * Runs one callback whose behaviour depends on kind. 0 posts the given function on the owner's
 * handler and returns what post returns. 1 clears the owner's source. 2 stores a Boolean as the
 * session's video-allowed flag, and any other kind stores it as the send-enabled flag. Both of
 * those also copy the value to the media backend.
 */
package app.rtc3

import app.webrtc.capture.SourceSnapshot
import tasks.InvokeRunnable

class VideoSenderCallback(val owner: VideoSource2, val kind: Int) : (Any?) -> Any? {
    override fun invoke(obj: Any?): Any? {
        when (kind) {
            0 -> {
                val action = obj as Function0<*>
                return owner.handler.post(InvokeRunnable(action, 8))
            }
            1 -> {
                obj as SourceSnapshot
                owner.updateSource(null)
                return Unit
            }
            2 -> {
                val state = obj as Boolean
                val session = owner.session
                session.videoAllowed = state
                val backend = session.mediaBackend
                // The backend changes only when its flag differs, so repeating the same value
                // triggers no sync or media-state message.
                if (backend != null && backend.videoAllowed != state) {
                    backend.videoAllowed = state
                    backend.syncPublishState()
                    backend.sendMediaStateDefaults(backend.canPublishNow())
                }
                session.pushQoeState()
                // When video is no longer allowed, the session's recoverPublish runs after the QoE
                // state is pushed.
                if (!state) {
                    session.recoverPublish()
                }
                return Unit
            }
            else -> {
                val state2 = obj as Boolean
                val session2 = owner.session
                session2.sendEnabled = state2
                val backend2 = session2.mediaBackend
                if (backend2 != null && backend2.sendEnabled != state2) {
                    backend2.sendEnabled = state2
                    backend2.sendMediaStateDefaults(backend2.canPublishNow())
                }
                return Unit
            }
        }
    }
}
