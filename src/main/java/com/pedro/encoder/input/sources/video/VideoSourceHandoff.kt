package com.pedro.encoder.input.sources.video

import java.util.Collections
import java.util.IdentityHashMap

/**
 * Stops the outgoing video source before making the incoming candidate current.
 */
class VideoSourceHandoff<T>(
    private val port: Port<T>,
) {

  interface Port<T> {
    /** Returns whether capture of [candidate] is running. */
    fun running(candidate: T): Boolean

    /** Stops capture of [candidate]. */
    fun stop(candidate: T)

    /** Releases resources owned by [candidate]. */
    fun release(candidate: T)

    /** Reports a failure to retire the outgoing candidate after a completed handoff. */
    fun retirementFailed(error: Throwable)

    /** Prepares the resources [candidate] needs before it is selected. */
    fun prepare(candidate: T)

    /** Returns the currently selected candidate. */
    fun current(): T

    /** Makes [candidate] the selected one. */
    fun select(candidate: T)

    /** Starts capture of [candidate]. */
    fun start(candidate: T)
  }

  /**
   * Candidates are matched by reference, so two equal but distinct candidates are retired
   * separately.
   */
  private val retiring = Collections.newSetFromMap(IdentityHashMap<T, Boolean>())
  /**
   * The lock is reentrant, so a port call or callback on the same thread could re-enter change;
   * this flag rejects that nested call.
   */
  private var changing = false

  /**
   * Serializes one complete handoff from the current source to [candidate].
   *
   * Pending retirements are retried first. The outgoing source is stopped, the candidate is
   * selected, [beforeStart] runs and the candidate is started if the outgoing source was running.
   * If any of these steps fails, the candidate is retired, the outgoing source is selected again,
   * [rollback] runs and the outgoing source is restarted when it was running and the candidate
   * was released cleanly. Candidates whose cleanup fails stay pending for a later retry.
   *
   * @throws IllegalArgumentException if candidate is already the current source.
   * @throws IllegalStateException if another change is in progress.
   * @throws Throwable any pending-retirement, prepare or start failure; cleanup and rollback
   * failures are attached as suppressed throwables.
   */
  @Synchronized
  fun change(candidate: T, beforeStart: () -> Unit, rollback: () -> Unit) {
    val outgoing = port.current()
    if (candidate === outgoing) throw IllegalArgumentException("Candidate is already the current source")
    if (changing) {
      val error = IllegalStateException("Video source transition is already in progress")
      // A rejected candidate is still retired, so the caller never keeps ownership of it.
      retire(candidate)?.let { error.addSuppressed(it) }
      throw error
    }
    changing = true
    try {
      try {
        releasePending()
      } catch (pendingFailure: Throwable) {
        retire(candidate)?.let { pendingFailure.addSuppressed(it) }
        throw pendingFailure
      }
      // Read before stop, because stopping the outgoing source changes this answer and it decides
      // whether the candidate or the rollback restarts capture.
      val outgoingRunning = port.running(outgoing)
      try {
        port.prepare(candidate)
      } catch (prepareFailure: Throwable) {
        retire(candidate)?.let { prepareFailure.addSuppressed(it) }
        throw prepareFailure
      }
      try {
        port.stop(outgoing)
        port.select(candidate)
        beforeStart()
        if (outgoingRunning) port.start(candidate)
      } catch (startFailure: Throwable) {
        val failingRetirement = retire(candidate)
        failingRetirement?.let { startFailure.addSuppressed(it) }
        // Reselected before rollback so the callback sees the outgoing source as current again.
        port.select(outgoing)
        try {
          rollback()
          // Restart only when the candidate was fully released and the outgoing source is not
          // already running again.
          if (failingRetirement == null && outgoingRunning && !port.running(outgoing)) {
            port.start(outgoing)
          }
        } catch (rollbackFailure: Throwable) {
          startFailure.addSuppressed(rollbackFailure)
        }
        throw startFailure
      }
      // The handoff already succeeded, so this failure is reported rather than thrown; the
      // outgoing source stays pending for a later retry.
      retire(outgoing)?.let { outgoingFailure -> port.retirementFailed(outgoingFailure) }
    } finally {
      changing = false
    }
  }

  /**
   * Retries releasing previously retired candidates.
   *
   * @throws Throwable the first failure; subsequent failures are attached as suppressed throwables.
   */
  @Synchronized
  fun releasePending() {
    var firstFailure: Throwable? = null
    // Iterates a snapshot because retire removes entries from the set it walks.
    retiring.toList().forEach { candidate ->
      retire(candidate)?.let { error ->
        if (firstFailure == null) firstFailure = error else firstFailure!!.addSuppressed(error)
      }
    }
    firstFailure?.let { throw it }
  }

  /** Stops and releases [candidate]; it stays pending when either step fails. */
  private fun retire(candidate: T): Throwable? {
    // Added before stopping so any failure leaves it pending; adding twice has no effect.
    retiring.add(candidate)
    var firstFailure: Throwable? = null
    try {
      port.stop(candidate)
    } catch (error: Throwable) {
      firstFailure = error
    }
    // Release is still attempted when stop failed; the stop failure stays first.
    try {
      port.release(candidate)
    } catch (error: Throwable) {
      val failure = firstFailure
      if (failure == null) firstFailure = error else failure.addSuppressed(error)
    }
    if (firstFailure == null) retiring.remove(candidate)
    return firstFailure
  }
}
