/*
 * Wraps a Function0 in one of two modes. Mode 0, from the single-argument constructor, runs a
 * Boolean-returning action and returns its result. Mode 1, from the labelled constructor, runs the
 * action at once when MainThreadRunner.lastReason is null and otherwise parks it in
 * MainThreadRunner.pendingAction.
 */
package app.rtc3;

import app.call.ui2.MainThreadRunner;

public final class DeferredAction implements kotlin.jvm.functions.Function0 {
    public final int mode;
    public final kotlin.jvm.functions.Function0 action;

    public DeferredAction(String label, kotlin.jvm.functions.Function0 action) {
        this.mode = 1;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                Boolean value = (Boolean) this.action.invoke();
                value.booleanValue();
                return value;
            default:
                String reason = MainThreadRunner.lastReason;
                kotlin.jvm.functions.Function0 pending = this.action;
                if (reason == null) {
                    pending.invoke();
                } else if (MainThreadRunner.pendingAction == null) {
                    MainThreadRunner.pendingAction = pending;
                }
                return kotlin.Unit.INSTANCE;
        }
    }

    public DeferredAction(kotlin.jvm.functions.Function0 action) {
        this.mode = 0;
        this.action = action;
    }
}
