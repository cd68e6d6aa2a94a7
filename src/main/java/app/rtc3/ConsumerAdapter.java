/*
 * Adapts a stored callback to java.util.function.Consumer: accept hands the value to the callback,
 * cast as WhipCloseCallback. kind selects a switch branch, and all three branches make the same
 * call.
 */
package app.rtc3;

import java.util.function.Consumer;

public final class ConsumerAdapter implements Consumer {
    public final int kind;
    public final kotlin.jvm.functions.Function1 callback;

    public ConsumerAdapter(int kind, kotlin.jvm.functions.Function1 callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void accept(Object obj) {
        switch (kind) {
            case 0:
                ((WhipCloseCallback) callback).invoke(obj);
                break;
            case 1:
                ((WhipCloseCallback) callback).invoke(obj);
                break;
            default:
                ((WhipCloseCallback) callback).invoke(obj);
                break;
        }
    }
}
