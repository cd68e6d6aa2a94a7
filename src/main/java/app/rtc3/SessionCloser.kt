/*
 * Shuts down an AudioSession in a fixed order. It marks the session closed, bumps its generation
 * and stops the music session, then pauses the owner's usage under the route-manager lock. Next it
 * releases the observers and watchers and rewrites the registry intent, and finally cancels the
 * job, the pending refs and the scope. The companion's stopSession instead submits a
 * FlagUpdateAction without tearing anything down.
 */
package app.rtc3

import app.audio2.AudioIntentState
import app.audio2.AudioSession
import app.audio2.FlagUpdateAction
import kotlinx.coroutines.cancel

/**
 * Tears down an [AudioSession]; only the first call to [close] has an effect.
 */
class SessionCloser(val session: AudioSession) {

    fun close() {
        if (!session.closed.compareAndSet(false, true)) return

        session.generation.incrementAndGet()

        if (session.musicSession.isInitialized()) {
            session.musicSession.value.close()
        }
        session.owner.registry.markChanged(true)

        val instance = session.owner.usage
        // The outer lock covers both the usage reset and the owners scan, so a route update is
        // posted only when some owner's control is this same instance.
        synchronized(AudioRouteManager.lock) {
            val nowMicros = AudioRouteManager.nowMicros()
            synchronized(instance) {
                instance.paused = true
                instance.holding = false
                instance.restart(nowMicros)
            }

            val closingControl = instance
            val requestUpdate = AudioRouteManager.owners.values.any { state ->
                state.control === closingControl
            }

            if (requestUpdate) {
                AudioRouteManager.postRouteUpdate("close_instance_request")
            }
        }

        session.owner.tracker.release(true)
        session.controlObserver.close()
        session.requests.close()
        session.settingsWatcher.close()

        // runCatching swallows any exception from the registry update, so the job, pending refs
        // and scope below are still cancelled.
        runCatching {
            val registry = session.owner.registry
            synchronized(registry) {
                val newIntent = AudioIntentState.copy(registry.intent, true, false, 0)
                registry.backend?.updateConfig(newIntent)
                registry.intent = newIntent
                registry.computeState()
            }
        }

        session.job.cancel(null)
        for (ref in session.pending) {
            ref.close()
        }
        session.pending.clear()

        session.scope.cancel(null)
    }

    /**
     * Requests a flag update on the session, passing [pauseOnStop] inverted.
     */
    companion object {
        fun stopSession(closer: SessionCloser, pauseOnStop: Boolean): Pair<CallState2, ErrorReason?> {
            val updated = !pauseOnStop
            return AudioSession.submit(closer.session, updated, FlagUpdateAction(closer.session, pauseOnStop, 0))
        }
    }
}
