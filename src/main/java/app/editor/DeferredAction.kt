/*
 * Runs one of several UI or service tasks once posted. The task is chosen by the integer kind, and
 * target is cast to the type that kind expects. The tasks are: reporting a biometric failure,
 * showing fingerprint help text, animating a view's height to zero, running a RecyclerView's
 * pending item animations, force-releasing a timed lock, refreshing a screen session's state from
 * a snapshot, reporting player progress, disconnecting a connection, and switching a picture
 * editor to doodle mode. The target and kind must match, or the cast throws ClassCastException.
 * Kinds 0 and 5 only perform the cast, and any kind outside 0–9 is handled as the picture editor
 * case.
 */
package app.editor

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.media5.EditMode
import app.rtc3.ErrorReason
import app.rtc3.SessionPhase
import app.rtc3.SessionSnapshot
import biometric.BiometricCallback
import biometric.BiometricHost
import biometric.FingerprintDialog
import capture.ScreenController
import capture.SnapshotSource
import com.google.android.material.textfield.TextInputLayout
import com.umiteam.app.R
import com.calretro.editor.PictureEditActivity
import connection.ConnectionHolder
import locks.TimedLock
import playback.PlayerHolder
import recycler.HeightAnimator

// Posted task; [kind] selects which piece of work runs on [target].
class DeferredAction(
    val target: Any,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                target as TextInputLayout
                // The end icon's click and jump to its checked state after a restore is done by the served TextInputLayout itself (its own posted EndCompoundLayout.checkEndIcon), whose end icon view is private.
            }

            1 -> {
                // Creates a BiometricCallback when none is set, so the failure is always delivered
                // to a callback.
                val host = target as BiometricHost
                val callback = host.viewModel
                if (callback.clientCallback == null) {
                    callback.clientCallback = BiometricCallback()
                }
                callback.clientCallback.onAuthenticationFailed()
            }

            2 -> {
                val dialog = target as FingerprintDialog
                val ctx = dialog.context
                if (ctx != null) {
                    // Runs only when the dialog still has a context, which getString needs. The
                    // dialog state becomes 1 and the touch-sensor help text is shown.
                    dialog.viewModel.setDialogState(1)
                    dialog.viewModel.setHelpMessage(ctx.getString(R.string.fingerprint_dialog_touch_sensor))
                }
            }

            3 -> {
                val anim = target as HeightAnimator
                val va = anim.showHideAnimator
                // Only states 1 and 2 continue, and state 1 cancels the running animation first.
                // Any other state leaves the animator untouched.
                when (anim.animationState) {
                    1 -> va.cancel()
                    2 -> {}
                    else -> return
                }
                anim.animationState = 3
                // Starts from the current animated value, so an interrupted animation continues
                // toward 0 instead of jumping. For example, cancelled at 0.6, it runs 0.6→0 over
                // 500 ms.
                va.setFloatValues(va.animatedValue as Float, 0f)
                va.setDuration(500L)
                va.start()
            }

            4 -> {
                // Runs the item animator's pending removals, moves, changes and additions
                val self = target as RecyclerView
                // The served DefaultItemAnimator runs its pending lists itself; they are private to it.
                self.itemAnimator?.runPendingAnimations()
                // The served RecyclerView resets its own posted-runner flag (private) in its item-animator runner.
            }

            5 -> {
                target as StaggeredGridLayoutManager
                // The gap check is run by the served StaggeredGridLayoutManager itself (its own posted checkForGaps), which is package-private.
            }

            6 -> {
                val tl = target as TimedLock
                // Under the lock, a held lock has all its holds cleared. If it still reports held
                // after that, the count is set to 1 so that the single release drops the last
                // hold.
                synchronized(tl.lock) {
                    if (tl.isHeld()) {
                        val exceptionString = "${tl.tag} ** IS FORCE-RELEASED ON TIMEOUT **"
                        tl.clearHolds()
                        if (tl.isHeld()) {
                            tl.holdCount = 1
                            tl.release()
                        }
                    }
                }
            }

            7 -> {
                val controller = target as ScreenController
                if (!controller.stopped) {
                    val pipeline = controller.pipeline
                    // The version is recorded under the lock so that a later write can detect an
                    // intervening change. A closing pipeline ends the task here.
                    val startVersion = synchronized(pipeline.lock) {
                        if (pipeline.closing) return
                        pipeline.version
                    }
                    // A null source means nothing is refreshed.
                    val source = pipeline.executor.invoke() as SnapshotSource?
                    if (source != null) {
                        val snap = source.snapshot()
                        val oldState = pipeline.state
                        pipeline.checkNoListeners()
                        val videoActive = snap.videoActive
                        // Phase is STARTED whenever video is active. Otherwise it keeps the old
                        // phase when ICE was not connected and inbound is not TIMEOUT, and becomes
                        // STOPPED in all other cases. For example, video inactive, ICE not
                        // connected and inbound null keeps the old phase.
                        val newPhase = when {
                            videoActive -> SessionPhase.STARTED
                            !oldState.iceConnected && oldState.inboundStats != ErrorReason.TIMEOUT -> oldState.phase
                            else -> SessionPhase.STOPPED
                        }
                        // Inbound keeps its old value and is filled from snap.error only when that
                        // value is null, video is inactive, and ICE was connected or the phase was
                        // STOPPED.
                        val newInbound = if (!videoActive && (oldState.iceConnected || oldState.phase == SessionPhase.STOPPED)) {
                            oldState.inboundStats ?: snap.error
                        } else oldState.inboundStats
                        // Outbound and remote take the snapshot's error when it is non-null and
                        // keep the old value otherwise.
                        val newOutbound = snap.audioError ?: oldState.outboundStats
                        val newRemote = snap.cameraRestoreError ?: oldState.remoteStats
                        val newState = SessionSnapshot(
                            newPhase,
                            videoActive,
                            snap.audioActive,
                            snap.firstFrame,
                            snap.width,
                            snap.height,
                            snap.fps,
                            newInbound,
                            newOutbound,
                            newRemote
                        )
                        val newValues = listOf(
                            newPhase,
                            videoActive,
                            snap.audioActive,
                            snap.firstFrame,
                            snap.width,
                            snap.height,
                            snap.fps,
                            newInbound,
                            newOutbound,
                            newRemote
                        )
                        val oldValues = listOf(
                            oldState.phase,
                            oldState.iceConnected,
                            oldState.dtlsReady,
                            oldState.videoReady,
                            oldState.retryCount,
                            oldState.maxRetries,
                            oldState.lastStatus,
                            oldState.inboundStats,
                            oldState.outboundStats,
                            oldState.remoteStats
                        )
                        // The lists are compared element by element, and the state is written only
                        // when they differ.
                        if (newValues != oldValues) {
                            synchronized(pipeline.lock) {
                                val current = synchronized(pipeline.lock) {
                                    // The new state is stored only if the pipeline is not closing
                                    // and its version still equals startVersion. A snapshot that
                                    // raced with a version change is discarded.
                                    !pipeline.closing && pipeline.version == startVersion
                                }
                                if (!current) return
                                pipeline.state = newState
                            }
                            val published = pipeline.state
                            val iterator = pipeline.closeListeners.iterator()
                            if (iterator.hasNext()) {
                                // A registered listener cannot be notified: a non-null entry fails its cast, a null one fails the call
                                if (iterator.next() != null) throw ClassCastException()
                                if (!pipeline.closing && pipeline.state === published) throw NullPointerException()
                            }
                        }
                    }
                }
            }

            8 -> {
                val player = (target as PlayerHolder).player
                try {
                    val engine = player.engine
                    if (engine != null) {
                        // Forwards the engine's current position and duration. With no engine,
                        // nothing is reported.
                        val position = engine.getCurrentPosition()
                        val duration = engine.getDuration()
                        player.callback.updateProgress(position, duration)
                    }
                } catch (e: Exception) {
                    val error = "Exception: $e"
                    player.callback.log(2, error)
                    player.stopPlayer()
                    player.callback.reportEvent("stopPlayerCompleted", true, true)
                }
            }

            9 -> (target as ConnectionHolder).connection.disconnect()

            else -> {val self = target as PictureEditActivity
                // Selects tool 2 before applying DOODLE mode.
                self.selectTool(2)
                self.applyMode(EditMode.DOODLE)}
        }
    }
}
