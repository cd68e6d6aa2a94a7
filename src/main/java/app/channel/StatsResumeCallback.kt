package app.channel

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

/**
 * The getStats callback of awaitStats: resumes the waiting continuation with the report (unless
 * it was cancelled meanwhile) and drops the holder reference through [release].
 */
class StatsResumeCallback(
    private val cont: CancellableContinuation<Any?>,
    private val release: () -> Any?,
) : RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport) {
        if (cont.isActive) {
            cont.resume(report)
        }
        release()
    }
}
