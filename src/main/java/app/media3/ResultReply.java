package app.media3;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;

/**
 * Sends values to the Flutter result through success. Both kinds behave the same here.
 * FutureResultTask posts it to the main handler with kind 0 or 1.
 */
public final class ResultReply implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final ArrayList values;

    public ResultReply(
            MethodChannel.Result result,
            ArrayList values,
            int kind
    ) {
        this.kind = kind;
        this.result = result;
        this.values = values;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                result.success(values);
                return;
            }
            default: {
                result.success(values);
                return;
            }
        }
    }
}
