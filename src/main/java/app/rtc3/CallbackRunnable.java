/*
 * A Runnable that, each time it runs, takes a fresh snapshot of its SourceGraph and hands it to an
 * optional GraphCallback. Which callback method fires depends only on the classId fixed at
 * construction.
 */
package app.rtc3;

import app.webrtc.capture.GraphCallback;
import app.webrtc.capture.SourceGraph;

/**
 * Reports a source graph snapshot to a listener as ready or stopped.
 */
public final class CallbackRunnable implements Runnable {
    public final int classId;
    public final GraphCallback $listener;
    public final SourceGraph $source;

    public CallbackRunnable(GraphCallback graphCallback, SourceGraph sourceGraph, int i) {
        this.classId = i;
        this.$listener = graphCallback;
        this.$source = sourceGraph;
    }

    @Override
    public final void run() {
        // Ids 0 and 2 call onReady. Id 1 and every other value, including negatives and anything
        // above 3, call onStopped. For example, classId 7 reports a stop.
        switch (this.classId) {
            case 0:
                GraphCallback graphCallback = this.$listener;
                // A null listener makes the run a no-op, and in that case snapshot() is never
                // called.
                if (graphCallback != null) {
                    graphCallback.onReady(this.$source.snapshot());
                }
                break;
            case 1:
                GraphCallback graphCallback2 = this.$listener;
                if (graphCallback2 != null) {
                    graphCallback2.onStopped(this.$source.snapshot());
                }
                break;
            case 2:
                GraphCallback graphCallback3 = this.$listener;
                if (graphCallback3 != null) {
                    graphCallback3.onReady(this.$source.snapshot());
                }
                break;
            default:
                GraphCallback graphCallback4 = this.$listener;
                if (graphCallback4 != null) {
                    graphCallback4.onStopped(this.$source.snapshot());
                }
                break;
        }
    }
}
