/*
 * Runnable that hands its stored ReceiverDispatcher to target.pollUntil when run; the kind 0 case
 * and the default call the same method, so kind does not change behaviour.
 */
package capture;

import app.media3.ReceiverDispatcher;

public final class DispatchRunnable implements Runnable {
    public final ScreenSession target;

    public final ReceiverDispatcher payload;

    public final int kind;
    public DispatchRunnable(ScreenSession target, ReceiverDispatcher payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        int kind = this.kind;

        switch (kind) {
            case 0:
        this.target.pollUntil(this.payload);
        break;
            default:
        this.target.pollUntil(this.payload);
    }

    }
}
