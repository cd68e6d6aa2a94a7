package callbacks;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers the speech recorder's "stop" on the main thread with the finished WAV file: its path
 * and its duration in ms. Kind 6 is the only job of this posted task.
 */
public final class RecordingResultPost implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final File file;
    public final int durationMs;

    public RecordingResultPost(MethodChannel.Result result, File file, int durationMs, int kind) {
        this.kind = kind;
        this.result = result;
        this.file = file;
        this.durationMs = durationMs;
    }

    @Override
    public void run() {
        if (kind != 6) {
            throw new IllegalStateException("RecordingResultPost kind " + kind);
        }
        if (result == null) {
            return;
        }
        Map<String, Object> reply = new HashMap<>();
        reply.put("path", file.getAbsolutePath());
        reply.put("durationMs", durationMs);
        result.success(reply);
    }
}
