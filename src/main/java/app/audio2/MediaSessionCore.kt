/*
 * Holds the state machine, usage counter and focus controller for one session. It hands out a
 * lease only through open.
 */
package app.audio2

import java.util.concurrent.atomic.AtomicLong

class MediaSessionCore {
  private val coordinator = LeaseCoordinator.instance
  @JvmField var openCount = 0
  internal val registry = AudioStateMachine()
  internal val usage = UsageCounter()
  internal val tracker = AudioFocusController2()

  fun open(): ScopedLease? = synchronized(this) {
    // A lease is granted only while openCount is 0 and the shared coordinator accepts this core as
    // the sole owner.
    if (openCount != 0) return@synchronized null
    val registration = coordinator.acquire(this) ?: return@synchronized null
    openCount++
    ScopedLease(this, registration)
  }

  companion object {
    /**
     * Counts every instance created, incremented by the init block.
     */
    val sessionCount = AtomicLong(0L)
  }

  init {
    sessionCount.incrementAndGet()
  }
}
