/*
 * Coroutine body that publishes a transient connection failure as a client state event. It first
 * checks that its session generation is still active, then picks Reconnecting or Failed from the
 * recoverable flag. It builds diagnostic fields from the TransientFailure and merges them over the
 * client's standard event extras before calling emitStateForSession with the session generation
 * and attempt id.
 */
package app.rtc3;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class ErrorReportAction extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final boolean recoverable;
    public final TransientFailure error;
    public final long attemptId;
    public final WhipClient client;
    public final String detail;
    public final long sessionGeneration;

    public ErrorReportAction(WhipClient whipClient, long sessionGeneration, long attemptId, boolean recoverable, TransientFailure transientFailure, String detail, kotlin.coroutines.Continuation completion) {
        super(2, completion);
        this.client = whipClient;
        this.sessionGeneration = sessionGeneration;
        this.attemptId = attemptId;
        this.recoverable = recoverable;
        this.error = transientFailure;
        this.detail = detail;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation completion) {
        return new ErrorReportAction(this.client, this.sessionGeneration, this.attemptId, this.recoverable, this.error, this.detail, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each invocation builds a fresh copy through create and runs its body directly, returning
        // Unit whatever the body returns.
        ErrorReportAction action = (ErrorReportAction) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2);
        kotlin.Unit unitValue = kotlin.Unit.INSTANCE;
        action.invokeSuspend(unitValue);
        return unitValue;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.coroutines.intrinsics.CoroutineSingletons suspendState = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        long generation = this.sessionGeneration;
        WhipClient whipClient = this.client;
        boolean active = whipClient.isActiveSession(generation);
        kotlin.Unit unitValue = kotlin.Unit.INSTANCE;
        // A report for a session generation that is no longer active is dropped without emitting
        // anything.
        if (!active) {
            return unitValue;
        }
        boolean recoverable = this.recoverable;
        ConnectionState connectionState = recoverable ? ConnectionState.Reconnecting : ConnectionState.Failed;
        TransientFailure transientFailure = this.error;
        String detail = this.detail;
        LinkedHashMap extras = whipClient.buildEventExtras(whipClient.scheduleCount, detail);
        // The recoverable and nativeErrorDomain fields are always non-null. nativeErrorDomain is
        // "HTTP" whenever an HTTP status was captured and "JAVA_NET" otherwise, and
        // nativeErrorName is derived from the transport detail code via ErrorCodeMapper.
        Map fields = kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{
                new kotlin.Pair("errorCode", transientFailure.errorCode),
                new kotlin.Pair("phase", transientFailure.phase),
                new kotlin.Pair("recoverable", recoverable),
                new kotlin.Pair("httpStatus", transientFailure.httpStatus),
                new kotlin.Pair("classificationSource", transientFailure.classificationSource),
                new kotlin.Pair("transportDetailCode", transientFailure.transportDetailCode),
                new kotlin.Pair("serverRequestId", transientFailure.serverRequestId),
                new kotlin.Pair("nativeErrorDomain", transientFailure.httpStatus != null ? "HTTP" : "JAVA_NET"),
                new kotlin.Pair("nativeErrorName", ErrorCodeMapper.mapErrorCode(transientFailure.transportDetailCode))});
        // Drop the fields that have no value
        AbstractMap presentFields = new LinkedHashMap<>();
        for (Map.Entry entry : (Set<Map.Entry>) fields.entrySet()) {
            // Null-valued fields are skipped so the event carries only keys that have values; for
            // example, a failure without httpStatus or serverRequestId produces neither key.
            if (entry.getValue() != null) {
                presentFields.put(entry.getKey(), entry.getValue());
            }
        }
        // Kotlin's map plus copies the extras first and then the present fields, so a field
        // overrides an extras entry with the same key.
        LinkedHashMap merged = (LinkedHashMap) kotlin.collections.MapsKt.plus(extras, presentFields);
        whipClient.emitStateForSession(this.sessionGeneration, this.attemptId, connectionState, transientFailure.detail, merged);
        return unitValue;
    }
}
