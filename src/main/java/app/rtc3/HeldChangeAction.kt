package app.rtc3

import app.call.ui2.CallManager

internal class HeldChangeAction(
    private val target: Any,
    private val held: Boolean,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> (target as VideoSource2).apply {
                ensureStarted()
                val s = session
                s.micOn = !held
                val rc = s.reconnectManager
                // Reconnect state is only updated while the manager is open. The backend and QoE
                // state are updated either way.
                if (!rc.closed) {
                    rc.muted = held
                    rc.reconcile()
                }
                s.mediaBackend?.setRemoteVideoEnabled(!held)
                s.pushQoeState()
            }
            1 -> (target as VideoSource2).apply {
                ensureStarted()
                val s = session
                s.cameraOn = held
                val rc = s.reconnectManager
                if (!rc.closed) {
                    val entry = rc.currentEntry
                    rc.cameraActive = held
                    // With no current entry, the stale state and pending error are cleared before
                    // reconcile.
                    if (entry == null) {
                        rc.lastState = null
                        rc.pendingError = null
                    }
                    rc.reconcile()
                }
                s.mediaBackend?.setCameraEnabled(held)
                s.pushQoeState()
            }
            else -> {
                // For any other kind, target is a call id string. The Flutter callback's result is
                // ignored.
                val callId = target as String
                CallManager.systemCallFlutterApi?.onSystemCallHeldChanged(callId, held) {}
            }
        }
    }
}
