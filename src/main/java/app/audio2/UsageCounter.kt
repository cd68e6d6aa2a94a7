package app.audio2

import app.codec.GradeKind
import app.rtc3.RouteRejectReason
import app.rtc3.RtcMode

internal class UsageCounter {
  var suspended = false
  private var activeCount = 0
  private var bitrateSampleCount = 0L
  private var totalSampleCount = 0L
  var errorReported = false
  private var grace: GradeKind? = null
  /**
   * 30_000_000 microseconds gives a 30-second grace window.
   */
  private val graceWindowUs = 30_000_000L
  private val policy = AudioManagementState.instance
  private var loopback = RtcMode.AUTO

  @Synchronized
  fun start() {
    // Only the first of nested start calls opens a sample and a grace window; later calls only
    // raise the count.
    if (activeCount++ > 0) return
    bitrateSampleCount += 1
    val sampleId = bitrateSampleCount
    totalSampleCount += 1
    loopback = RtcMode.AUTO
    grace = GradeKind(sampleId, graceWindowUs)
  }

  @Synchronized
  fun stop(nowUs: Long) {
    // A stop with no matching start fails here rather than driving the count below zero.
    check(activeCount > 0)
    activeCount -= 1
    // Inner stops return early; only the last one closes the grace window and bumps the revision.
    if (activeCount != 0) return
    val reason = RouteRejectReason.DEVICE_UNAVAILABLE
    grace?.finish(nowUs)
    grace = null
    totalSampleCount += 1
    errorReported = false
    loopback = RtcMode.AUTO
  }

  @Synchronized
  fun snapshot(): UsageRevision {
    // The revision moves on every first start, last stop and restart, so equal revisions mean no
    // such change between them.
    return UsageRevision(totalSampleCount)
  }

  @Synchronized
  fun onError(reason: RouteRejectReason) {
    if (!suspended && activeCount != 0 && errorReported) return
  }

  @Synchronized
  fun restart(nowUs: Long) {
    val reason = RouteRejectReason.DEVICE_UNAVAILABLE
    grace?.finish(nowUs)
    totalSampleCount += 1
    bitrateSampleCount += 1
    val sampleId = bitrateSampleCount
    loopback = RtcMode.AUTO
    // A new grace window only opens while the counter is in use.
    grace = if (activeCount > 0 && !suspended) GradeKind(sampleId, graceWindowUs) else null
  }
}
