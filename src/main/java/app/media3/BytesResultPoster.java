/*
 * Hands a byte array to a Flutter MethodChannel result when run, so a worker thread can post it to
 * a Handler and have success called on that handler's thread, as ThumbnailTask does with mode 0.
 */
package app.media3;

import io.flutter.plugin.common.MethodChannel;

// Replies to a MethodChannel call with the given bytes.
public final class BytesResultPoster implements Runnable {
    public final int mode;
    public final MethodChannel.Result result;
    public final byte[] bytes;

    public BytesResultPoster(MethodChannel.Result result, byte[] bytes, int mode) {
        this.mode = mode;
        this.result = result;
        this.bytes = bytes;
    }

    @Override
    public void run() {
        // Every mode value ends in the same success(bytes) call.
        switch (mode) {
            case 0:
                result.success(bytes);
                return;
            default:
                result.success(bytes);
        }
    }
}
