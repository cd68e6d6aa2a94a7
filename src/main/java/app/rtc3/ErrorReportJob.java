/*
 * Coroutine body that turns a FatalFailure into a Failed connection state for one session. It
 * checks that the session is still active, builds the client's standard event extras for the
 * transport, and adds a set of error details from the failure. The merged map and the failure
 * detail go to emitStateForSession together with the session and attempt ids. The body never
 * suspends, so one invoke runs it to completion.
 */
package app.rtc3;

import kotlin.Pair;
import kotlin.Unit;
import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import kotlin.jvm.functions.Function2;

/**
 * Reports a fatal failure of the active session as a Failed state carrying the error details.
 */
public final class ErrorReportJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final WhipClient this$0;
    public final long $sessionId;
    public final long $attemptId;
    public final FatalFailure $source;
    public final String $transportName;

    public ErrorReportJob(WhipClient client, long sessionId, long attemptId, FatalFailure failure, String transportName, Continuation continuation) {
        super(2, continuation);
        this.this$0 = client;
        this.$sessionId = sessionId;
        this.$attemptId = attemptId;
        this.$source = failure;
        this.$transportName = transportName;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ErrorReportJob(this.this$0, this.$sessionId, this.$attemptId, this.$source, this.$transportName, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // invoke builds a new instance through create, runs its body immediately and always
        // returns Unit, whatever the body produced.
        ErrorReportJob job = (ErrorReportJob) create((CoroutineScope) obj, (Continuation) obj2);
        job.invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        final String transportDetailCode = ErrorReportJob.this.$source.transportDetailCode;

        CoroutineSingletons coroutineSuspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(obj);
        // If the session is no longer active, the job returns without emitting anything.
        if (!ErrorReportJob.this.this$0.isActiveSession(ErrorReportJob.this.$sessionId)) {
            return Unit.INSTANCE;
        }
        ConnectionState connectionState = ConnectionState.Failed;
        String str = ErrorReportJob.this.$source.detail;

        Map<String, Object> errorExtras = ErrorReportJob.this.this$0.buildEventExtras(ErrorReportJob.this.this$0.scheduleCount, ErrorReportJob.this.$transportName);

        Pair pairArr[] = new Pair[9];
        pairArr[0] = new Pair("errorCode", ErrorReportJob.this.$source.errorCode);
        pairArr[1] = new Pair("phase", ErrorReportJob.this.$source.phase);
        // recoverable is fixed to false for every report this job makes.
        pairArr[2] = new Pair("recoverable", Boolean.FALSE);
        pairArr[3] = new Pair("httpStatus", ErrorReportJob.this.$source.httpStatus);
        pairArr[4] = new Pair("classificationSource", ErrorReportJob.this.$source.classificationSource);
        pairArr[5] = new Pair("transportDetailCode", transportDetailCode);
        pairArr[6] = new Pair("serverRequestId", ErrorReportJob.this.$source.serverRequestId);
        // The domain is picked in this order: HTTP when an httpStatus exists, JAVA_NET when
        // classificationSource is JAVA_EXCEPTION, otherwise SDK. For example, a failure with
        // status 503 reports HTTP whatever its classification source.
        String str3 = ErrorReportJob.this.$source.httpStatus != null ? "HTTP"
                : ErrorReportJob.this.$source.classificationSource.equals("JAVA_EXCEPTION") ? "JAVA_NET" : "SDK";
        pairArr[7] = new Pair("nativeErrorDomain", str3);
        // nativeErrorName is mapped from the same transportDetailCode read at the top, so both
        // entries agree.
        pairArr[8] = new Pair("nativeErrorName", app.error.MediaUtilsKt.mapErrorCode(transportDetailCode));

        // Drop the details that have no value.
        Map allDetails = kotlin.collections.MapsKt.mapOf(pairArr);
        // A LinkedHashMap keeps the surviving details in the pair order above.
        AbstractMap presentDetails = new LinkedHashMap<>();
        for (Map.Entry entry : (Set<Map.Entry>) allDetails.entrySet()) {
            if (entry.getValue() != null) {
                presentDetails.put(entry.getKey(), entry.getValue());
            }
        }

        // With MapsKt.plus the right-hand map wins on duplicate keys, so an error detail overrides
        // a client extra of the same name.
        Map<String, ? extends Object> plusMap = kotlin.collections.MapsKt.plus(errorExtras, presentDetails);

        ErrorReportJob.this.this$0.emitStateForSession(ErrorReportJob.this.$sessionId, ErrorReportJob.this.$attemptId, connectionState, str, plusMap);
        return Unit.INSTANCE;
    }
}
