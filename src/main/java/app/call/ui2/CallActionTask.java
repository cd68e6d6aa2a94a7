/*
 * Runs one of two actions for an incoming-call screen when invoked as a Kotlin Function0. Kind 0
 * answers the call named by the activity's callId and brings the app to the front; any other kind
 * rejects it. Either way the activity is finished, even when CallManager has no connection for
 * that id.
 */
package app.call.ui2;

import kotlin.Unit;

import com.example.rtc_sdk.telecom.IncomingCallActivity;

import kotlin.jvm.functions.Function0;

public final class CallActionTask implements Function0 {
    /**
     * 0 selects answer; every other value selects reject.
     */
    public final int kind;
    public final IncomingCallActivity activity;

    public CallActionTask(IncomingCallActivity incomingCallActivity, int i) {
        this.kind = i;
        this.activity = incomingCallActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                int i = IncomingCallActivity.UNSET;
                CallManager callManager = CallManager.INSTANCE;
                TelecomConnection connection = CallManager.findCall(this.activity.callId);
                if (connection != null) {
                    connection.onAnswer(0);
                }
                CallManager.bringAppToFront("全螢幕接聽 callId=" + this.activity.callId, this.activity);
                this.activity.finish();
                return Unit.INSTANCE;
            default:
                int i2 = IncomingCallActivity.UNSET;
                CallManager callManager2 = CallManager.INSTANCE;
                TelecomConnection connection2 = CallManager.findCall(this.activity.callId);
                if (connection2 != null) {
                    connection2.onReject();
                }
                this.activity.finish();
                // Unit.INSTANCE is the empty result Kotlin callers of a Function0 expect.
                return Unit.INSTANCE;
        }
    }
}
