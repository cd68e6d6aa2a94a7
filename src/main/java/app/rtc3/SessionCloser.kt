package app.rtc3

import anim.keyframe.CountdownState
import app.audio2.AudioSession
import app.audio2.FlagUpdateAction
import kotlinx.coroutines.cancel

/**
 * Tears down an [AudioSession]; only the first call to [close] has an effect.
 */
class SessionCloser(val session: AudioSession) {

    fun close() {
        // compareAndSet lets only the first caller proceed, so later or concurrent calls return at
        // once.
        if (!session.closed.compareAndSet(false, true)) return

        session.generation.incrementAndGet()

        // Checking isInitialized avoids creating the lazy resource just to close it.
        if (session.lazyResource.isInitialized()) {
            session.lazyResource.value.close()
        }
        session.controllers.intentHolder.markChanged(immediate = true)

        val instance = session.controllers.control
        // Takes AudioRouteManager.lock before the instance lock, so this nesting order must be
        // kept.
        synchronized(AudioRouteManager.lock) {
            val nowMicros = AudioRouteManager.nowMicros()
            synchronized(instance) {
                instance.isPlaying = true
                instance.holdForRecentForeground = false
                instance.restart(positionMicros = nowMicros)
            }

            val closingControl = instance
            // A route update is posted only if some owner still references this control.
            val requestUpdate = AudioRouteManager.owners.values.any { state ->
                state.control === closingControl
            }

            if (requestUpdate) {
                AudioRouteManager.postRouteUpdate("close_instance_request")
            }
        }

        session.controllers.coordinator.shutdown(immediate = true)
        session.monitor.stop()
        session.requestChannel.close()
        session.eventChannel.close()

        // Failures while resetting the intent are swallowed, so the cancellation below still runs.
        runCatching {
            synchronized(session.controllers.intentHolder) {
                val newIntent = session.controllers.intentHolder.getIntent().copy(
                    playWhenReady = true,
                    explicitPause = false,
                    visibleActive = false,
                )
                session.controllers.intentHolder.getBackend()?.updateConfig(newIntent)
                session.controllers.intentHolder.setIntent(newIntent)
                session.controllers.intentHolder.computeState()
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
        fun stopSession(closer: SessionCloser, pauseOnStop: Boolean): CountdownState {
            val updated = !pauseOnStop
            return closer.session.updateFlag(
                update = updated,
                updater = FlagUpdateAction(closer.session, pauseOnStop, 0),
            )
        }
    }
}
