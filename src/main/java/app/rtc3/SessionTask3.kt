/*
 * Runs lifecycle tasks for an RtcSession as plain callables. SessionTask3 picks a task by an
 * integer kind, and CaptureStartCheck returns a StartError or Unit. The release and end tasks both
 * take owner.lock to move the state, to RELEASED or ENDING, before any teardown, so a repeated or
 * competing call stops there. The flag and restart tasks call ensureActive before touching the
 * session's holders or the engine.
 */
package app.rtc3

import app.audio2.AudioIntentState
import app.audio2.AudioSession
import app.audio2.FlagUpdateAction
import app.audio2.LeaseCoordinator
import capture.SnapshotSource
import kotlinx.coroutines.cancel

/**
 * kind picks the task: 0 hands the current external video state to the listeners, 2 ends an active
 * session, 3 restarts the engine, 4 applies the audio session flag and 5 releases the session.
 */
class SessionTask3(private val owner: RtcSession, private val kind: Int) : () -> Unit {
    override fun invoke() {
        // Kind 1 has no branch, so it throws like any value outside 0 and 2 to 5.
        when (kind) {
            0 -> owner.notifyExternalVideoState(null)
            2 -> SessionEndTask(owner).invoke()
            3 -> EngineRestartTask(owner).invoke()
            4 -> AudioFlagTask(owner).invoke()
            5 -> SessionReleaseTask(owner).invoke()
            else -> throw IllegalArgumentException("SessionTask3 kind $kind")
        }
    }

}

/** Checks whether capture can start: the session state, the audio gate, the capture source and the audio permission. */
class CaptureStartCheck(private val owner: RtcSession) : () -> Any {
    override fun invoke(): Any {
        val holder = owner.sourceHolder.value
        // A session released in the meantime gets its capture session shut down here, so the
        // released check below yields INVALID_STATE.
        val released = synchronized(owner.lock) { owner.state == ConnectionState2.RELEASED }
        if (released) {
            val session = holder.session
            session.released = true
            session.subscription?.dispose()
            session.pipeline.close(true)
            session.handler.removeCallbacks(session.timeoutTask)
        }
        val source = holder.session
        val supported = true
        var error: StartError? = null
        val gateError: StartError? = if (source.released) {
            StartError.INVALID_STATE
        } else if (!supported) {
            StartError.UNSUPPORTED
        } else {
            val gate = source.sessionCore
            // canAcquire is queried while holding the gate's own monitor.
            val acquired = synchronized(gate) { LeaseCoordinator.instance.canAcquire(gate) }
            if (!acquired) StartError.RESOURCE_BUSY else null
        }
        error = gateError
        if (gateError == null) {
            val pipeline = source.pipeline
            // A null capture source is caught inside the lock below and gives INVALID_STATE.
            val capture = pipeline.executor.invoke() as SnapshotSource?
            synchronized(pipeline.lock) {
                if (!pipeline.closing && capture != null) {
                    pipeline.prepare()
                } else {
                    error = StartError.INVALID_STATE
                }
                // A snapshot is taken only after prepare ran; a blocked policy, a snapshot error
                // or inactive video each give INVALID_STATE.
                if (error == null) {
                    val snapshot = capture!!.snapshot()
                    if (pipeline.policy.blocked || snapshot.error != null || !snapshot.videoActive) {
                        error = StartError.INVALID_STATE
                    }
                }
            }
        }
        // These last checks overwrite any earlier result, so a missing audio permission returns
        // INVALID_STATE even when the gate reported RESOURCE_BUSY; checkSelfPermission returns 0
        // only when the permission is granted.
        if (source.released) {
            error = StartError.INVALID_STATE
        } else if (source.context.checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
            error = StartError.INVALID_STATE
        }
        // Unit means every check passed.
        return error ?: Unit
    }

}

/** Releases the session once: invalidates tokens, stops audio and capture, and shuts the engine down. */
class SessionReleaseTask(private val owner: RtcSession) : () -> Unit {
    override fun invoke() {
        // The check and the change to RELEASED share one lock, so when two calls race only one
        // gets true and the other returns at once.
        val changed = synchronized(owner.lock) {
            if (owner.state == ConnectionState2.RELEASED) {
                false
            } else {
                owner.generation += 1L
                owner.state = ConnectionState2.RELEASED
                true
            }
        }
        if (!changed) return

        owner.mediaController.setReleased(true)
        // Every token is marked inactive before the list is emptied.
        for (token in owner.activeTokens.subscriptions) {
            token.active.set(false)
        }
        owner.activeTokens.subscriptions.clear()
        // Only holders that are already initialized are closed.
        if (owner.stateHolder.isInitialized()) {
            owner.stateHolder.value.close()
        }
        if (owner.sourceHolder.isInitialized()) {
            val session = owner.sourceHolder.value.session
            session.released = true
            session.subscription?.dispose()
            session.pipeline.close(true)
            session.handler.removeCallbacks(session.timeoutTask)
        }
        owner.pendingRequest = null
        // The engine listener is detached before resources are released and the session's listener
        // lists are cleared.
        owner.engine.listener = null
        owner.releaseResources()
        owner.stateListeners.clear()
        owner.eventListeners.clear()
        val engine = owner.engine
        engine.released = true
        val manager = engine.reconnectManager
        // The closed flag makes the manager's teardown run only once; its generation is advanced
        // as well.
        if (!manager.closed) {
            manager.closed = true
            manager.generation += 1L
            manager.listener = null
            manager.started = false
            manager.callback = null
            val entry = manager.currentEntry
            if (entry != null) {
                manager.detach(entry)
            }
            manager.cancelTimers()
        }
        // The engine holds no pending requests or transport of its own: disconnect() cancels the
        // pending connect job, and the media backend it destroys closes the signaling socket.
        engine.sessionCounter.incrementAndGet()
        // The session counter rises before the disconnect.
        engine.disconnect()
        val tracker = engine.statsTracker
        // The tracker's session ends under its lock, and the sink target is cleared only while the
        // tracker is still active.
        synchronized(tracker.lock) {
            tracker.endSession("USER_STOP", emptyMap())
            if (tracker.active) {
                tracker.active = false
                tracker.sink.setTarget(null)
            }
        }
        // The engine scope is cancelled before the EGL context is released and the reference
        // cleared.
        engine.scope.cancel()
        engine.eglBase?.release()
        engine.eglBase = null
    }

}

/** Ends an active session: resets audio routing and capture, then disconnects the engine. */
class SessionEndTask(private val owner: RtcSession) : () -> Unit {
    override fun invoke() {
        owner.mediaController.setReleased(false)

        // This runs before the state switch below, whatever that switch decides.
        if (owner.state == ConnectionState2.DISCONNECTED) {
            val em = owner.engine.reconnectManager
            if (!em.closed) {
                if (em.meta == null) { em.lastAttempt = null; em.errorMessage = null }; em.reconcile()
            }
            owner.engine.sessionCounter.incrementAndGet()
            val eb = owner.engine.reconnectManager
            if (!eb.closed) eb.invalidateSource()
        }

        // Only the states with ordinals 1 and 2 move to ENDING and trigger the teardown below.
        val proceed = synchronized(owner.lock) {
            when (owner.state.ordinal) {
                0 -> false
                1, 2 -> {
                    owner.state = ConnectionState2.ENDING; true
                }
                3, 4 -> false
                else -> throw NoWhenBranchMatchedException()
            }
        }
        // Every state other than ordinals 1 and 2 leaves without any teardown.
        if (!proceed) return

        if (owner.stateHolder.isInitialized()) {
            val resume = owner.stateHolder.value.session
            resume.generation.incrementAndGet()
            if (resume.musicSession.isInitialized()) {
                val msRef = resume.musicSession.value
                synchronized(msRef) { msRef.executor.flush() }
            }
            val suffix = resume.owner.registry
            synchronized(suffix) {
                // The backend receives the new intent before it is stored and the state
                // recomputed; markChanged runs after the lock is released.
                val updated = AudioIntentState.copy(suffix.intent, false, false, 4 or 16 or 64 or 256 or 512)
                suffix.backend?.updateConfig(updated)
                suffix.intent = updated
                suffix.computeState()
            }; resume.owner.registry.markChanged(false)
            resume.pendingRelease.cancel()
            val control = resume.owner.usage
            // The restart and the owner scan share the route manager's lock; a route update is
            // posted only if some owner uses this control.
            synchronized(AudioRouteManager.lock) {
                control.restart(AudioRouteManager.nowMicros())
                if (AudioRouteManager.owners.values.any { it.control === control }) {
                    AudioRouteManager.postRouteUpdate("clear_instance_request")
                }
            }
            resume.owner.tracker.release(false)
        }
        if (owner.sourceHolder.isInitialized()) {
            val ss = owner.sourceHolder.value.session
            // This close passes false, while release passes true; the overlay is hidden on the
            // session's handler.
            ss.pipeline.close(false)
            ss.handler.post { ss.overlay.hide() }
        }
        owner.engine.disconnect()
        owner.releaseResources()
    }
}

/** Applies the audio session flag update after checking the session. */
class AudioFlagTask(private val owner: RtcSession) : () -> Unit {
    override fun invoke() {
        // ensureActive runs before the state holder is read.
        owner.ensureActive()
        val session = owner.stateHolder.value.session
        AudioSession.submit(session, false, FlagUpdateAction(session, false, 1))
    }
}

/** Restarts the engine after checking the session. */
class EngineRestartTask(private val owner: RtcSession) : () -> Unit {
    override fun invoke() {
        owner.ensureActive()
        val engine = owner.engine
        // clientRole is set to 1 before the QoE media state is synced.
        engine.clientRole = 1
        engine.syncQoeMediaState()
    }
}
