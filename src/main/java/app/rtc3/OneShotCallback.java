package app.rtc3;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pairs a callback with a flag that starts false.
 */
public final class OneShotCallback {
    public final ql.l callback;
    public final AtomicBoolean fired = new AtomicBoolean();

    public OneShotCallback(ql.l function1) {
        this.callback = function1;
    }
}
