/*
 * Kotlin suspend lambda that completes one QoE batch upload for a QoeUploader, with kind choosing
 * the branch. Kind 0 passes a failed request to handleResult with the throwable's message. Any
 * other kind treats payload as the response body and runs the success bookkeeping. create copies
 * the lambda for a new continuation, and invoke runs the copy's invokeSuspend at once. The success
 * path reads and writes uploader fields only while holding uploader.lock, and calls the other
 * uploader methods between those locked sections.
 */
package qoe;

import kotlin.Unit;
import app.rtc3.WebrtcSdk;
import app.rtc3.WhipHelper;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import java.io.Serializable;
import util.Logger2;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;
import kotlin.text.StringsKt;

public final class BatchUploadLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * 0 picks the failure branch and any other value picks the success branch, in create, invoke
     * and invokeSuspend alike.
     */
    public final int kind;
    public final QoeUploader uploader;
    public final Flight flight;
    /**
     * Holds a Throwable for kind 0 and the response body String otherwise; create casts it to
     * match, so a payload of the wrong type throws ClassCastException there.
     */
    public final Serializable payload;

    public BatchUploadLambda(
            QoeUploader uploader,
            Flight flight,
            Serializable payload,
            Continuation continuation2,
            int kind) {
        super(2, continuation2);
        this.kind = kind;

        this.uploader = uploader;
        this.flight = flight;
        this.payload = payload;
    }

    /**
     * Builds a fresh lambda of the same kind for the given continuation; value is ignored.
     */
    @Override
    public final Continuation create(Object value, Continuation continuation2) {
        switch (this.kind) {
            case 0:
                return new BatchUploadLambda(this.uploader, this.flight, (Throwable) this.payload, continuation2, 0);
            default:
                return new BatchUploadLambda(this.uploader, this.flight, (String) this.payload, continuation2, 1);
        }
    }

    /**
     * Runs the new copy, not this instance, with Unit as the resumed result.
     */
    @Override
    public final Object invoke(Object scope, Object continuation) {
        switch (this.kind) {
            case 0:
                BatchUploadLambda lambda0 = (BatchUploadLambda) this.create(scope, (Continuation) continuation);
                return lambda0.invokeSuspend(Unit.INSTANCE);
            default:
                BatchUploadLambda lambda1 = (BatchUploadLambda) this.create(scope, (Continuation) continuation);
                return lambda1.invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.kind) {
            case 0: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                // Rethrows if the resumed result is a failure, before any uploader work is done.
                ResultKt.throwOnFailure(result);
                QoeUploader uploader = this.uploader;
                Flight flight = this.flight;
                Throwable throwable = (Throwable) this.payload;
                // Only the failure branch goes through handleResult; it passes -1 and the
                // throwable's message, which may be null.
                uploader.handleResult(flight.id, flight.prepared, -1, throwable.getMessage(), null);
                return Unit.INSTANCE;
            }
            default: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(result);
                QoeUploader uploader = this.uploader;
                Flight flight = this.flight;
                long flightId = flight.id;
                // Read before taking the lock; the same id is used later to delete the stored
                // batch and to clear its deferredUntil entry.
                String batchId = flight.prepared.getSessionId();
                String body = (String) this.payload;
                boolean matched;
                // Work goes on only when this flight id equals the uploader's in-flight id while
                // inFlight is set; a late or repeated completion finds no match and returns Unit
                // without changing any state.
                synchronized (uploader.lock) {
                    if (uploader.inFlightId == flightId && uploader.inFlight) {
                        uploader.clearInFlight();
                        matched = true;
                    } else {
                        matched = false;
                    }
                }

                if (matched) {
                    // Runs only for the matched flight, after its in-flight slot has been cleared.
                    uploader.resetAuthState();

                    // Parsing is best effort: any error is logged and the bookkeeping below still
                    // runs.
                    try {
                        QoeUploadResponse response = JsonBatchWriter.parseResponse(body);
                        QoeRuntime runtime = uploader.settings;
                        if (runtime != null) {
                            String policyVersion = response.policyVersion;
                            if (policyVersion != null) {
                                // A blank policy version counts as missing, so it never leads to
                                // dispatch.
                                if (StringsKt.isBlank(policyVersion)) {
                                    policyVersion = null;
                                }
                                // A differing policy version means the active policy is out of date.
                                if (policyVersion != null && !policyVersion.equals(
                                        ((QoePolicySnapshot) runtime.policySnapshot.get()).getClient().getPolicyVersion())) {
                                    // dispatchPending is static; INSTANCE is only read here.
                                    WebrtcSdk sdk = WebrtcSdk.INSTANCE;
                                    WebrtcSdk.dispatchPending();
                                }
                            }
                        }
                    } catch (Throwable e) {
                        Logger2.logError("parse qoe upload response failed: ", e.getMessage(), "QoeUploader");
                    }

                    synchronized (uploader.lock) {
                        // Each success resets the retry backoff to 1000 ms.
                        uploader.backoffMs = 1000L;
                    }

                    uploader.metrics.batchesUploaded.incrementAndGet();

                    // A failed delete is caught and the failure value built from it is dropped, so
                    // the success path carries on.
                    try {
                        uploader.store.deleteBatch(batchId);
                    } catch (Throwable e) {
                        ResultKt.createFailure(e);
                    }

                    synchronized (uploader.lock) {
                        uploader.restoring = false;
                        // scheduleDeferredFlush is called only when this batch had an entry in
                        // deferredUntil; restoring is cleared in either case.
                        if (uploader.deferredUntil.remove(batchId) != null) {
                            uploader.scheduleDeferredFlush();
                        }
                    }
                    // Runs after the lock is released, and before drainOutbox.
                    uploader.restoreOutbox();
                    uploader.metrics.logSnapshot("batch_success");
                    WhipHelper.logVerbose("QoeUploader", "qoe batch uploaded: batchId=".concat(batchId));
                    uploader.drainOutbox();
                }

                // Both branches finish without suspending and return Unit directly.
                return Unit.INSTANCE;
            }
        }
    }
}
