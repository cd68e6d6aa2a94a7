/*
 * Pairs a one-argument callback with an atomic flag that starts out false.
 */
package app.rtc3;

import java.util.concurrent.atomic.AtomicBoolean;

public final class OneShotCallback {
    public final kotlin.jvm.functions.Function1 callback;
    public final AtomicBoolean fired = new AtomicBoolean();

    public OneShotCallback(kotlin.jvm.functions.Function1 function1) {
        this.callback = function1;
    }
}
