/*
 * Bundles several WhipClient actions as one Function0 chosen by kind. Kinds 0 and any unlisted
 * value drop a live-holder count, and 1 and 5 stop screen capture. Kind 2 clears the
 * restart-pending flag, and 3 reports whether the active holder is missing or disposed. Kind 4
 * builds a DispatchAdapter, 6 and 7 update the sink pipeline, and 8 initializes the capture graph.
 * Value-returning kinds return the client call's result; the rest return Unit.
 */
package app.rtc3;

import app.media3.DispatchAdapter;

public final class SessionTask implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final WhipClient whipClient;

    public SessionTask(WhipClient whipClient, int kind) {
        this.kind = kind;
        this.whipClient = whipClient;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit unitValue = kotlin.Unit.INSTANCE;
        int i = this.kind;
        WhipClient whipClient = this.whipClient;
        switch (i) {
            case 0:
                // Only the decrement that reaches 0 triggers teardown, first scheduling cleanup
                // and then draining the cleanup callbacks; e.g. two live holders need two runs
                // before cleanup starts.
                int iDecrementAndGet = whipClient.liveHolders.decrementAndGet();
                if (iDecrementAndGet == 0) {
                    whipClient.scheduleCleanup();
                }
                if (iDecrementAndGet == 0) {
                    whipClient.drainCleanupCallbacks();
                }
                return unitValue;
            case 1:
                return whipClient.stopScreenCapture(false);
            case 2:
                whipClient.restartPending.set(false);
                return unitValue;
            case 3:
                PeerConnectionHolder peerConnectionHolder = whipClient.activeHolder;
                return Boolean.valueOf(peerConnectionHolder == null || peerConnectionHolder.disposed);
            case 4:
                return new DispatchAdapter(whipClient, 10);
            case 5:
                return whipClient.stopScreenCapture(false);
            case 6:
                whipClient.updateSinkPipeline();
                return unitValue;
            case 7:
                whipClient.updateSinkPipeline();
                return unitValue;
            case 8:
                return whipClient.initCaptureGraph();
            default:
                int iDecrementAndGet2 = whipClient.liveHolders.decrementAndGet();
                if (iDecrementAndGet2 == 0) {
                    whipClient.scheduleCleanup();
                }
                if (iDecrementAndGet2 == 0) {
                    whipClient.drainCleanupCallbacks();
                }
                return unitValue;
        }
    }
}
