package plugin;

import io.flutter.plugin.common.MethodChannel;

/**
 * Runs {@code next} once Dart answers the call, whatever the answer: a result, an error or no
 * handler.
 */
public final class ResultCallback implements MethodChannel.Result {

    private final Runnable next;

    public ResultCallback(Runnable next) {
        this.next = next;
    }

    @Override
    public void success(Object result) {
        next.run();
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        next.run();
    }

    @Override
    public void notImplemented() {
        next.run();
    }
}
