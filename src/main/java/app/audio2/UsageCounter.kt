/*
 * Counts active users of audio. It opens a grace window when the count rises from zero and
 * finishes it when the count returns to zero or on restart. totalCount rises at each first start,
 * last stop and restart, and snapshot wraps it as a revision so callers can detect changes. Every
 * method shown is synchronized on the counter.
 */
package app.audio2

import app.codec.GradeKind
import app.rtc3.RouteRejectReason
import app.rtc3.OutputMode

class UsageCounter {
  var paused = false
  var activeCount = 0
  private var bitrateSampleCount = 0L
  var totalCount = 0L
  var holding = false
  var errorReported = false
  private var grace: GradeKind? = null
  /**
   * Window length passed to each GradeKind: 30_000_000 microseconds, which is 30 seconds.
   */
  private val graceWindowUs = 30_000_000L
  val policy = AudioManagementState.instance
  var mode = OutputMode.FOLLOW_SYSTEM

  @Synchronized
  fun start() {
    // Only the first start of a run does work. For example, with activeCount 1 the call just
    // raises it to 2 and returns.
    if (activeCount++ > 0) return
    // Each window gets a new sample id from bitrateSampleCount, which restart also bumps, so ids
    // keep rising.
    bitrateSampleCount += 1
    val sampleId = bitrateSampleCount
    totalCount += 1
    mode = OutputMode.FOLLOW_SYSTEM
    grace = GradeKind(sampleId, graceWindowUs)
  }

  @Synchronized
  fun stop(nowUs: Long) {
    // A stop without a matching start throws IllegalStateException.
    check(activeCount > 0)
    activeCount -= 1
    if (activeCount != 0) return
    val reason = RouteRejectReason.DEVICE_UNAVAILABLE
    grace?.finish(nowUs)
    grace = null
    totalCount += 1
    errorReported = false
    mode = OutputMode.FOLLOW_SYSTEM
  }

  @Synchronized
  fun snapshot(): UsageRevision {
    return UsageRevision(totalCount)
  }

  @Synchronized
  fun onError(reason: RouteRejectReason) {
    if (!paused && activeCount != 0 && errorReported) return
  }

  @Synchronized
  fun restart(nowUs: Long) {
    val reason = RouteRejectReason.DEVICE_UNAVAILABLE
    // Restart finishes the current window whether or not the counter is active. It always bumps
    // totalCount and the sample id.
    grace?.finish(nowUs)
    totalCount += 1
    bitrateSampleCount += 1
    val sampleId = bitrateSampleCount
    mode = OutputMode.FOLLOW_SYSTEM
    // A new grace window only opens while the counter is in use.
    grace = if (activeCount > 0 && !paused) GradeKind(sampleId, graceWindowUs) else null
  }
}
