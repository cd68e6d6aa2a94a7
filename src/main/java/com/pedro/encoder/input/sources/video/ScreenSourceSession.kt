/*
 * Tracks the screen-capture lifecycle and delegates the platform work to a Port, with every
 * transition guarded by this object's monitor. The first start calls open and then create, and a
 * start after stop calls attach. Any Port failure in start, resize or stop releases the session,
 * so a failed transition leaves the session closed instead of half-open. Closing is final: release
 * and a revocation both end the session, and an owned projection is stopped only once.
 */
package com.pedro.encoder.input.sources.video

class ScreenSourceSession<T>(private val port: Port<T>, private val ownsProjection: Boolean) {
  interface Port<T> {
    fun open()
    fun create(surface: T, width: Int, height: Int)
    fun attach(surface: T, width: Int, height: Int)
    fun stopProjection()
    fun detach()
    fun resize(width: Int, height: Int)
    fun release()
  }

  private var created = false
  private var running = false
  private var closed = false
  private var projectionStopped = false

  @Synchronized fun isClosed(): Boolean = closed
  @Synchronized fun isRunning(): Boolean = running && !closed

  @Synchronized
  fun start(surface: T, width: Int, height: Int) {
    check(!closed) { "Screen source has been released or its projection revoked" }
    require(width > 0 && height > 0) { "Invalid capture dimensions" }
    // start does nothing while already running.
    if (running) return
    try {
      if (!created) {
        port.open()
        created = true
        port.create(surface, width, height)
      } else {
        port.attach(surface, width, height)
      }
      running = true
    } catch (error: Throwable) {
      // A failing cleanup is attached to the original error as suppressed, so the caller sees the
      // first failure.
      try { release() } catch (releaseError: Throwable) { error.addSuppressed(releaseError) }
      throw error
    }
  }

  @Synchronized
  fun resize(width: Int, height: Int) {
    check(!closed) { "Screen source is closed" }
    require(width > 0 && height > 0) { "Invalid capture dimensions" }
    try {
      // Before the first start there is no display, so this only validates the size.
      if (created) port.resize(width, height)
    } catch (error: Throwable) {
      try { release() } catch (releaseError: Throwable) { error.addSuppressed(releaseError) }
      throw error
    }
  }

  @Synchronized
  fun stop() {
    if (!running || closed) return
    try {
      port.detach()
      running = false
    } catch (error: Throwable) {
      try { release() } catch (releaseError: Throwable) { error.addSuppressed(releaseError) }
      throw error
    }
  }

  @Synchronized
  fun release() {
    // closed is set before port.release, so the session stays final and callbacks are filtered
    // even if release throws.
    closed = true
    running = false
    var failure: Throwable? = null
    try { port.release() } catch (error: Throwable) { failure = error }
    // projectionStopped ensures stopProjection runs at most once, and revoked sets it so an
    // already stopped projection is not stopped again.
    if (ownsProjection && !projectionStopped) {
      try {
        port.stopProjection()
        projectionStopped = true
      } catch (error: Throwable) {
        if (failure == null) failure = error else failure!!.addSuppressed(error)
      }
    }
    failure?.let { throw it }
  }

  // The projection was stopped from outside, so it must not be stopped again on release
  fun revoked(): Boolean {
    synchronized(this) {
      if (!closed) {
        projectionStopped = true
        // release is synchronized on this same object, and the JVM monitor is reentrant, so this
        // call does not deadlock.
        release()
        return true
      }
    }
    // Returns false after a normal release, so onStop is not forwarded for a stop the session
    // itself caused.
    return false
  }
}
