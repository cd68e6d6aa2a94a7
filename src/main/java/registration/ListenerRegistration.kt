package registration

import app.rtc3.Disposable
import app.rtc3.ExternalVideoListener
import app.rtc3.RtcSession

/**
 * Undoes one listener registration. Kind 16: an ExternalVideoListener added to an RtcSession's
 * externalVideoListeners; dispose removes it under the session's stateLock, the lock it was added
 * under.
 */
class ListenerRegistration(private val kind: Int, private val listener: Any?, private val owner: Any?) : Disposable {
    override fun dispose() {
        val session = owner as RtcSession
        synchronized(session.stateLock) {
            session.externalVideoListeners.remove(listener as ExternalVideoListener)
        }
    }
}
