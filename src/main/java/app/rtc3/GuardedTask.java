/*
 * Wraps a WhipClient action behind two checks: the client's quarantine flag and, when requested,
 * the capture-graph failure reason. A blocked run calls the skip callback and logs the reason with
 * the label. Any Throwable from the checks, the skip callback or the action is caught and logged
 * as a warning, so nothing escapes to the executing thread.
 */
package app.rtc3;

import kotlin.jvm.functions.Function0;

/** Runs a WhipClient task unless the client is quarantined or the capture graph is unavailable. */
public final class GuardedTask implements Runnable {
    public final WhipClient this$0;
    public final boolean $waive;
    public final Function0 $onSkipped;
    public final String $label;
    public final boolean $requireCaptureGraph;
    public final Function0 $fn;

    public GuardedTask(WhipClient whipClient, boolean z, Function0 Action2, String str, boolean z2, Function0 Action3) {
        this.this$0 = whipClient;
        this.$waive = z;
        this.$onSkipped = Action2;
        this.$label = str;
        this.$requireCaptureGraph = z2;
        this.$fn = Action3;
    }

    @Override
    public void run() {
        try {
            // $waive lets the task run while the client is quarantined. The capture-graph check
            // below still applies afterwards.
            if (this.this$0.quarantined.get() && !this.$waive) {
                this.$onSkipped.invoke();
                WhipHelper.logInfo("WhipClient", this.$label + " skipped because WhipClient is quarantined");
                return;
            }
            if (this.$requireCaptureGraph) {
                String failureReason = this.this$0.captureFailureReason;
                if (failureReason != null) {
                    this.$onSkipped.invoke();
                    WhipHelper.logInfo("WhipClient", this.$label + " skipped because capture graph is unavailable after " + failureReason);
                    return;
                }
            }
            this.$fn.invoke();
        } catch (Throwable th) {
            // Catching Throwable also covers Errors and failures inside onSkipped; the task then
            // simply ends after logging.
            WhipHelper.logWarnWithThrowable("WhipClient", this.$label + " failed: " + th.getMessage(), th);
        }
    }
}
