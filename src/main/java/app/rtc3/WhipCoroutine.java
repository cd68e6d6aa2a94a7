/*
 * Two coroutine bodies selected by kind, each guarded by a generation number. Kind 0 runs against
 * a WhepClient: it reports Playing with "First frame rendered" only if the client's session token
 * still equals the generation, and runs statsProbe the first time. Kind 1 runs against a
 * WhipClient to start the preview. It initializes WebRTC, runs the start task on the capture
 * thread, and reports a failure when that start fails for the current preview. Its finally block
 * replays a preview request that arrived while it ran.
 */
package app.rtc3;

import app.rtc4.ConnectionAction;
import util.Logger2;

public final class WhipCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final int kind;

    public final Object owner;

    public final long generation;

    public WhipCoroutine(int kind, long generation, kotlin.coroutines.Continuation completion, Object owner) {
        super(2, completion);
        this.kind = kind;
        this.owner = owner;
        this.generation = generation;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation completion) {
        // create keeps the kind and generation and casts the owner to the client type that kind
        // expects.
        switch (kind) {
            case 0:
                return new WhipCoroutine(0, this.generation, completion, (WhepClient) this.owner);
            default:
                return new WhipCoroutine(1, this.generation, completion, (WhipClient) this.owner);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        kotlinx.coroutines.CoroutineScope coroutineScope = (kotlinx.coroutines.CoroutineScope) obj;
        kotlin.coroutines.Continuation continuation = (kotlin.coroutines.Continuation) obj2;
        // Kind 0 always yields Unit to the caller, while kind 1 returns whatever its body returns.
        switch (kind) {
            case 0:
                WhipCoroutine coroutine = (WhipCoroutine) create(coroutineScope, continuation);
                kotlin.Unit unitValue = kotlin.Unit.INSTANCE;
                coroutine.invokeSuspend(unitValue);
                return unitValue;
            default:
                return ((WhipCoroutine) create(coroutineScope, continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (kind) {
            case 0:
                kotlin.Unit unitValue = kotlin.Unit.INSTANCE;
                kotlin.coroutines.intrinsics.CoroutineSingletons suspendState = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
                kotlin.ResultKt.throwOnFailure(result);
                WhepClient whepClient = (WhepClient) this.owner;
                if (whepClient.sessionToken.get() == this.generation) {
                    whepClient.reportState(PlayerState.SCPlayerStatePlaying, "First frame rendered", null);
                    // firstFrameDone keeps the probe from running again while the flag stays set,
                    // even if later sessions also report a first frame.
                    if (!whepClient.firstFrameDone) {
                        whepClient.firstFrameDone = true;
                        try {
                            kotlin.jvm.functions.Function0 connectionAction = whepClient.statsProbe;
                            if (connectionAction != null) {
                                connectionAction.invoke();
                            }
                        } catch (Exception e) {
                            Logger2.logConcat("dispatch first frame error: ", e.getMessage(), "WhepClient");
                        }
                    }
                }
                return unitValue;
            default:
                kotlin.coroutines.intrinsics.CoroutineSingletons suspendState2 = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
                kotlin.ResultKt.throwOnFailure(result);
                try {
                    try {
                        try {
                            WebRtcInitializer.ensureInitialized(((WhipClient) this.owner).appContext);
                        } catch (Exception initError) {
                            // Returning here still runs the finally block, so startPending is
                            // cleared and a deferred request can still be replayed.
                            WhipHelper.logError("WhipClient", "Failed to initialize WebRTC for preview", initError);
                            return kotlin.Unit.INSTANCE;
                        }
                        WhipClient client = (WhipClient) this.owner;
                        long startGeneration = this.generation;
                        // A failed start is reported only when this run is still the latest
                        // preview request and the client is not publishing; a superseded or
                        // publishing run fails without a state event.
                        if (!(Boolean) WhipClient.runOnCaptureThread(client, "start_preview", false, new ClientTask(client, startGeneration, 2), 12)
                                && ((WhipClient) this.owner).previewGeneration.get() == this.generation
                                && !((WhipClient) this.owner).publishing) {
                            WhipClient failedClient = (WhipClient) this.owner;
                            failedClient.dispatchState(ConnectionState.Failed, "预览启动失败，旧采集资源尚未安全释放",
                                    kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("protocol", "whip"),
                                            new kotlin.Pair("capture_failure", failedClient.captureFailureReason)}));
                        }
                    } catch (Exception e) {
                        WhipHelper.logError("WhipClient", "startPreview failed", e);
                    }
                    return kotlin.Unit.INSTANCE;
                } finally {
                    WhipClient lockedClient = (WhipClient) this.owner;
                    synchronized (lockedClient.audioLock) {
                        lockedClient.previewGeneration.get();
                    }
                    ((WhipClient) this.owner).startPending.set(false);
                    // previewGeneration moving past this run's generation means a newer preview
                    // request came in while it ran; the compare-and-set lets only one replay
                    // start, under a freshly incremented generation.
                    if (((WhipClient) this.owner).previewRequested && !((WhipClient) this.owner).audioOnlyCapture
                            && !((WhipClient) this.owner).publishing
                            && ((WhipClient) this.owner).previewGeneration.get() != this.generation
                            && ((WhipClient) this.owner).startPending.compareAndSet(false, true)) {
                        long nextGeneration = ((WhipClient) this.owner).previewGeneration.incrementAndGet();
                        WhipHelper.logDebug("WhipClient", "startPreview: replay deferred request");
                        ((WhipClient) this.owner).launchStartJob(nextGeneration);
                    }
                }
        }
    }
}
