package app.rtc3;

import app.call.ui2.MainThreadRunner;

/**
 * Mode 0 runs the action and returns its Boolean. Mode 1 runs it now only when
 * MainThreadRunner.lastReason is null, and otherwise parks it.
 */
public final class DeferredAction implements ql.a_2 {
    public final int mode;
    public final ql.a_2 action;

    public DeferredAction(String label, ql.a_2 action) {
        this.mode = 1;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                Boolean value = (Boolean) this.action.invoke();
                // Unboxing makes a null result throw NullPointerException here.
                value.booleanValue();
                return value;
            default:
                String reason = MainThreadRunner.lastReason;
                ql.a_2 pending = this.action;
                if (reason == null) {
                    pending.invoke();
                } else if (MainThreadRunner.pendingAction == null) {
                    MainThreadRunner.pendingAction = pending;
                }
                return al.y.a;
        }
    }

    public DeferredAction(ql.a_2 action) {
        this.mode = 0;
        this.action = action;
    }
}
