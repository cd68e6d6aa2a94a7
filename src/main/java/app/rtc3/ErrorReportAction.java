package app.rtc3;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Emits Reconnecting or Failed for one session attempt, with fields taken from a TransientFailure.
 */
public final class ErrorReportAction extends hl.i_2 implements kotlin.jvm.functions.Function2 {
    public final boolean recoverable;
    public final TransientFailure error;
    public final long attemptId;
    public final WhipClient client;
    public final String detail;
    public final long sessionGeneration;

    public ErrorReportAction(WhipClient whipClient, long sessionGeneration, long attemptId, boolean recoverable, TransientFailure transientFailure, String detail, fl.c_2 completion) {
        super(2, completion);
        this.client = whipClient;
        this.sessionGeneration = sessionGeneration;
        this.attemptId = attemptId;
        this.recoverable = recoverable;
        this.error = transientFailure;
        this.detail = detail;
    }

    @Override
    public final fl.c_2 create(Object obj, fl.c_2 completion) {
        return new ErrorReportAction(this.client, this.sessionGeneration, this.attemptId, this.recoverable, this.error, this.detail, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ErrorReportAction action = (ErrorReportAction) create((cm.d0_2) obj, (fl.c_2) obj2);
        kotlin.Unit unitValue = kotlin.Unit.INSTANCE;
        action.invokeSuspend(unitValue);
        return unitValue;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        gl.a_2 suspendState = gl.a_2.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        long generation = this.sessionGeneration;
        WhipClient whipClient = this.client;
        // Nothing is emitted once this session generation is no longer active.
        boolean active = whipClient.isActiveSession(generation);
        kotlin.Unit unitValue = kotlin.Unit.INSTANCE;
        if (!active) {
            return unitValue;
        }
        boolean recoverable = this.recoverable;
        ConnectionState connectionState = recoverable ? ConnectionState.Reconnecting : ConnectionState.Failed;
        TransientFailure transientFailure = this.error;
        String detail = this.detail;
        LinkedHashMap extras = whipClient.buildEventExtras(whipClient.scheduleCount, detail);
        Map fields = bl.a0_2.w(new al.i_2[]{
                new al.i_2("errorCode", transientFailure.errorCode),
                new al.i_2("phase", transientFailure.phase),
                new al.i_2("recoverable", recoverable),
                new al.i_2("httpStatus", transientFailure.httpStatus),
                new al.i_2("classificationSource", transientFailure.classificationSource),
                new al.i_2("transportDetailCode", transientFailure.transportDetailCode),
                new al.i_2("serverRequestId", transientFailure.serverRequestId),
                new al.i_2("nativeErrorDomain", transientFailure.httpStatus != null ? "HTTP" : "JAVA_NET"),
                new al.i_2("nativeErrorName", ErrorCodeMapper.mapErrorCode(transientFailure.transportDetailCode))});
        // Drop the fields that have no value
        AbstractMap presentFields = new LinkedHashMap<>();
        // LinkedHashMap keeps the order of the listed fields.
        for (Map.Entry entry : (Set<Map.Entry>) fields.entrySet()) {
            if (entry.getValue() != null) {
                presentFields.put(entry.getKey(), entry.getValue());
            }
        }
        LinkedHashMap merged = bl.a0_2.y(extras, presentFields);
        // The state text comes from the failure's detail. this.detail only goes into the extras.
        whipClient.emitStateForSession(this.sessionGeneration, this.attemptId, connectionState, transientFailure.detail, merged);
        return unitValue;
    }
}
