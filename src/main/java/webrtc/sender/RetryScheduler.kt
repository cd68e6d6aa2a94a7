/*
 * Runs a sender policy step and, while it returns anything other than AppliedResult, reschedules
 * itself through the delayed-task launcher after 100 ms and then 300 ms. Started from a count of
 * 0, it makes at most three attempts, then passes the last result and the attempt count to
 * onComplete; if shouldApply is false before an attempt, it stops without reporting.
 */
package webrtc.sender

import app.dispatch.TaskLambda
import app.rtc3.DelayedTaskLauncher
import app.rtc3.SenderTaskCheck
import app.rtc3.VideoSenderPolicyCallback

internal class RetryScheduler(
    private val scheduler: DelayedTaskLauncher
) {
    companion object {
        //100, 300 = 0.4 seconds total
        val retryDelaysMs = longArrayOf(100L, 300L)
    }

    fun retry(
        retryCount: Int,
        shouldApply: SenderTaskCheck,
        applySenderPolicy: TaskLambda,
        onComplete: VideoSenderPolicyCallback
    ) {
        if (!shouldApply.invoke()) {
            return
        }

        val result = applySenderPolicy.invoke() as SenderResult
        if (result != AppliedResult && retryCount < retryDelaysMs.size) {
            scheduler.invoke(retryDelaysMs[retryCount]) {
                retry(
                    retryCount = retryCount + 1,
                    shouldApply = shouldApply,
                    applySenderPolicy = applySenderPolicy,
                    onComplete = onComplete
                )
            }
            return
        }
        onComplete(result, retryCount + 1)
    }
}
