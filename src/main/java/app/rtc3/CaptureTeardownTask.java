/*
 * Runs one capture teardown pass for a WhipClient and settles the CompletableFuture that callers
 * wait on. A pass whose expected generation no longer matches startGeneration completes as a
 * successful stale no-op; otherwise disposeCaptureGraph runs, optionally followed by a rebuild of
 * the capture graph. Success resets the retry counter and, unless a stop is pending, bumps
 * startGeneration and clears lifecycleActive. Failure records the reason and, if lifecycleActive
 * can be claimed, schedules a delayed retry through launchCaptureRetry.
 */
package app.rtc3;

import java.util.concurrent.CompletableFuture;
import unnamed.StringFormat;

public final class CaptureTeardownTask implements kotlin.jvm.functions.Function0 {
    public final boolean allowRecovery;
    public final String context;
    public final CompletableFuture future;
    public final Long expectedGeneration;
    public final boolean restart;
    public final WhipClient client;

    public CaptureTeardownTask(Long expectedGeneration, WhipClient whepClient, CompletableFuture completableFuture, String context, boolean restart, boolean allowRecovery) {
        this.expectedGeneration = expectedGeneration;
        this.client = whepClient;
        this.future = completableFuture;
        this.context = context;
        this.restart = restart;
        this.allowRecovery = allowRecovery;
    }

    @Override
    public final Object invoke() {
        CaptureTeardownResult retry;
        Long expected = this.expectedGeneration;
        WhipClient whepClient = this.client;
        CompletableFuture completableFuture = this.future;
        String context = this.context;
        boolean restart = this.restart;
        boolean allowRecovery = this.allowRecovery;
        // A null expected generation skips the staleness check; a mismatch means startGeneration
        // was bumped after this task was built, for example by another pass finishing.
        if (expected != null && whepClient.startGeneration.get() != expected.longValue()) {
            completableFuture.complete(new CaptureTeardownResult(true, StringFormat.concat(context, ": stale retry ignored"), null));
            synchronized (whepClient.teardownLock) {
                // Only clear the shared slot when it still holds this future, so a newer teardown
                // registered meanwhile is not forgotten.
                if (whepClient.teardownFuture == completableFuture) {
                    whepClient.teardownFuture = null;
                    whepClient.teardownIncludesCamera = false;
                }
            }
            return kotlin.Unit.INSTANCE;
        }
        try {
            retry = whepClient.disposeCaptureGraph(context, restart);
        } catch (Throwable th) {
            WhipHelper.logError("WhipClient", "Capture teardown crashed (" + context + "): " + th.getMessage(), th);
            // A thrown teardown is treated like a failed one, so the retry scheduling below still
            // runs.
            retry = new CaptureTeardownResult(false, StringFormat.concat(context, ": ", th.getMessage()), null);
        }
        if (retry.success) {
            if (!whepClient.quarantined.get()) {
                whepClient.captureFailureReason = null;
            }
            // pendingHolders serves as the retry attempt counter below, so after a success the
            // next failure sequence starts again at attempt 1.
            whepClient.pendingHolders.set(0);
            // Rebuilding happens only for non-restart passes that asked for recovery; a restart
            // pass never rebuilds here.
            if (allowRecovery && !restart && whepClient.isActive()) {
                boolean recovered;
                if (!whepClient.isActive()) {
                    recovered = true;
                } else {
                    whepClient.graphStale = false;
                    boolean graphResult;
                    try {
                        graphResult = whepClient.initCaptureGraph();
                    } catch (Throwable th) {
                        WhipHelper.logError("WhipClient", "Capture graph recovery failed (" + context + "): " + th.getMessage(), th);
                        graphResult = false;
                    }
                    if (graphResult) {
                        whepClient.applyCaptureSinks();
                        whepClient.applyVideoSenderState(true);
                        whepClient.notifyPreviewState();
                        WhipHelper.logInfo("WhipClient", "Capture graph recovered after " + context);
                        recovered = true;
                    } else {
                        whepClient.reportCaptureBlocked("capture graph recovery failed: " + context);
                        recovered = false;
                    }
                }
                if (!recovered) {
                    // A failed rebuild turns the whole pass into a failure, which routes it into
                    // the retry scheduling below.
                    retry = new CaptureTeardownResult(false, StringFormat.concat(context, ": capture graph recovery failed"), null);
                }
            }
            // A stop requested while tearing down keeps its flag unless this run was a restart
            boolean keepStopFlag = !restart && whepClient.stopInProgress.get();
            if (!keepStopFlag) {
                whepClient.stopInProgress.set(false);
                // Bumping the generation makes any task built with an older expected generation
                // return as stale.
                whepClient.startGeneration.incrementAndGet();
                whepClient.lifecycleActive.set(false);
            }
        } else {
            whepClient.captureFailureReason = retry.reason;
            if (!whepClient.isActive()) {
                WhipHelper.logWarning("WhipClient", "Capture teardown incomplete; dependencies retained: " + retry.reason);
            } else {
                whepClient.reportCaptureBlocked(retry.reason);
            }
        }
        completableFuture.complete(retry);
        synchronized (whepClient.teardownLock) {
            if (whepClient.teardownFuture == completableFuture) {
                whepClient.teardownFuture = null;
                whepClient.teardownIncludesCamera = false;
            }
        }
        if (!retry.success) {
            if (restart) {
                // A failed restart sets stopInProgress, so the next successful non-restart pass
                // leaves the stop flag and generation untouched.
                whepClient.stopInProgress.set(true);
            }
            // The compare-and-set lets only one failing pass schedule a retry while
            // lifecycleActive is claimed.
            if (whepClient.lifecycleActive.compareAndSet(false, true)) {
                int attempt = whepClient.pendingHolders.incrementAndGet();
                long retryGeneration = whepClient.startGeneration.incrementAndGet();
                int exponent = attempt - 1;
                if (exponent > 4) {
                    exponent = 4;
                }
                // Exponential backoff: 2s doubled per attempt, capped at 30s
                long delayMs = (1L << exponent) * 2000L;
                if (delayMs > 30000L) {
                    delayMs = 30000L;
                }
                whepClient.launchCaptureRetry(delayMs, retryGeneration, context, attempt, allowRecovery);
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
