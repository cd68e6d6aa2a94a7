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
import recycler.AnimationDispatch
import recycler.CameraStateMessage
import recycler.FadeOutListener
import recycler.HeightAnimator
import recycler.ItemAnimatorImpl
import recycler.PendingChange
import recycler.PendingMove

// Posted task; [kind] selects which piece of work runs on [target].
class DeferredAction(
    val target: Any,
    val kind: Int
) : Runnable {
    /**
     * Each kind casts target to a different type, so a mismatched pair throws ClassCastException.
     */
    override fun run() {
        when (kind) {
            // jumpDrawablesToCurrentState ends drawable state transitions at once instead of
            // animating them after the click.
            0 -> (target as TextInputLayout).c.g.apply { performClick(); jumpDrawablesToCurrentState() }

            1 -> {
                val host = target as BiometricHost
                val callback = host.viewModel
                // Created on demand so the failure call never reaches a null callback.
                if (callback.clientCallback == null) {
                    callback.clientCallback = BiometricCallback()
                }
                callback.clientCallback.onAuthenticationFailed()
            }

            2 -> {
                val dialog = target as FingerprintDialog
                val ctx = dialog.context
                // Without a context the string cannot be loaded, so the dialog state is also left
                // unchanged.
                if (ctx != null) {
                    dialog.viewModel.setDialogState(1)
                    dialog.viewModel.setHelpMessage(ctx.getString(R.string.fingerprint_dialog_touch_sensor))
                }
            }

            3 -> {
                val anim = target as HeightAnimator
                val va = anim.showHideAnimator
                // State 1 cancels the running animation first, state 2 starts directly, and any
                // other state leaves the animator as it is.
                when (anim.animationState) {
                    1 -> va.cancel()
                    2 -> {}
                    else -> return
                }
                anim.animationState = 3
                // Starting from the current animated value avoids a jump when a running animation
                // was cancelled. It then runs to 0 over 500 ms.
                va.setFloatValues(va.animatedValue as Float, 0f)
                va.setDuration(500L)
                va.start()
            }

            4 -> {
                // Runs the item animator's pending removals, moves, changes and additions
                val self = target as RecyclerView
                val anim = self.J
                if (anim != null) {
                    val impl = anim as ItemAnimatorImpl
                    val removeDuration = impl.removeDuration
                    val movePending = impl.pendingRemovals
                    // True when there are no pending removals.
                    val isMove = movePending.isEmpty()
                    val move = impl.pendingMoves
                    val isMoveEmpty = move.isEmpty()
                    val change = impl.pendingChanges
                    val isChangeEmpty = change.isEmpty()
                    val add = impl.pendingAdditions
                    val isAddEmpty = add.isEmpty()
                    // Nothing runs unless at least one of the four pending lists has entries.
                    if (!isMove || !isMoveEmpty || !isAddEmpty || !isChangeEmpty) {
                        for (item in movePending) {
                            val view = item.itemView
                            val animator = view.animate()
                            impl.removeAnimations.add(item)
                            animator.setDuration(removeDuration)
                                .alpha(0f)
                                .setListener(FadeOutListener(impl, item, animator, view))
                                .start()
                        }
                        // Each pending list is copied and then cleared, so entries queued during
                        // dispatch go into a fresh batch.
                        movePending.clear()
                        if (!isMoveEmpty) {
                            val pending = ArrayList<Any>()
                            pending.addAll(move)
                            impl.movesList.add(pending)
                            move.clear()
                            AnimationDispatch(impl, pending, 0).also { dispatch ->
                                if (!isMove) {
                                    // With removals pending, moves wait removeDuration so they
                                    // begin after the fades. The post is made on the first move's
                                    // view.
                                    val firstPos = (pending[0] as PendingMove).holder
                                    val viewFirst = firstPos.itemView
                                    viewFirst.postOnAnimationDelayed(dispatch, removeDuration)
                                } else {
                                    dispatch.run()
                                }
                            }
                        }
                        if (!isChangeEmpty) {
                            val pending = ArrayList<Any>()
                            pending.addAll(change)
                            impl.changesList.add(pending)
                            change.clear()
                            AnimationDispatch(impl, pending, 1).also { dispatch ->
                                if (!isMove) {
                                    val firstPos = (pending[0] as PendingChange).oldHolder
                                    val viewFirst = firstPos.itemView
                                    viewFirst.postOnAnimationDelayed(dispatch, removeDuration)
                                } else {
                                    dispatch.run()
                                }
                            }
                        }
                        if (!isAddEmpty) {
                            val pending = ArrayList<Any>()
                            pending.addAll(add)
                            impl.additionsList.add(pending)
                            add.clear()
                            AnimationDispatch(impl, pending, 2).also { dispatch ->
                                if (isMove && isMoveEmpty && isChangeEmpty) {
                                    dispatch.run()
                                } else {
                                    // Additions start after removals and after the longer of moves
                                    // and changes. For example, remove 120 ms, move 250 ms and
                                    // change 300 ms give 120 + 300 = 420 ms.
                                    val delay = if (isMove) 0L else removeDuration
                                    val wait = Math.max(if (isMoveEmpty) 0L else impl.moveDuration, if (isChangeEmpty) 0L else impl.changeDuration)
                                    val delayed = delay + wait
                                    val firstHolder = pending[0] as CameraStateMessage
                                    firstHolder.itemView.postOnAnimationDelayed(dispatch, delayed)
                                }
                            }
                        }
                    }
                }
                // Reset even when no item animator is set.
                self.G0 = false
            }

            5 -> (target as StaggeredGridLayoutManager).J0()

            6 -> {
                val tl = target as TimedLock
                // The check and the release happen under the lock, so no other holder can acquire
                // or release in between.
                synchronized(tl.lock) {
                    if (tl.isHeld()) {
                        val exceptionString = "${tl.tag} ** IS FORCE-RELEASED ON TIMEOUT **"
                        tl.clearHolds()
                        // If clearing the holds did not free the lock, the count is forced to 1 so
                        // that the single release frees it.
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
                    // The version is read under the lock, but the snapshot is taken outside it.
                    // The later check compares against this value.
                    val startVersion = synchronized(pipeline.lock) {
                        if (pipeline.closing) return
                        pipeline.version
                    }
                    val source = pipeline.executor.invoke() as SnapshotSource?
                    if (source != null) {
                        val snap = source.snapshot()
                        val oldState = pipeline.state
                        pipeline.checkNoListeners()
                        val videoActive = snap.videoActive
                        // Active video always gives STARTED. Otherwise the old phase is kept
                        // unless ICE was connected or the inbound error was TIMEOUT, which gives
                        // STOPPED.
                        val newPhase = when {
                            videoActive -> SessionPhase.STARTED
                            !oldState.iceConnected && oldState.inboundStats != ErrorReason.TIMEOUT -> oldState.phase
                            else -> SessionPhase.STOPPED
                        }
                        // An existing inbound error is never replaced. snap.error fills it only
                        // when video is off and either ICE was connected or the phase was STOPPED.
                        val newInbound = if (!videoActive && (oldState.iceConnected || oldState.phase == SessionPhase.STOPPED)) {
                            oldState.inboundStats ?: snap.error
                        } else oldState.inboundStats
                        // Outbound and remote errors change only when the snapshot reports a
                        // non-null one.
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
                            oldState.audioActive,
                            oldState.firstFrame,
                            oldState.width,
                            oldState.height,
                            oldState.fps,
                            oldState.inboundStats,
                            oldState.outboundStats,
                            oldState.remoteStats
                        )
                        // The lists are compared slot by slot. When every slot matches, state is
                        // not written and no listener is looked at.
                        if (newValues != oldValues) {
                            synchronized(pipeline.lock) {
                                // Version and closing are checked again before writing. A snapshot
                                // taken while the pipeline was replaced or closed is dropped
                                // rather than published.
                                val current = synchronized(pipeline.lock) {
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
                        val position = engine.getCurrentPosition()
                        val duration = player.engine.getDuration()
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
                // Every kind not matched above, including negative values, lands here.
                self.selectTool(2)
                self.applyMode(EditMode.DOODLE)}
        }
    }
}
