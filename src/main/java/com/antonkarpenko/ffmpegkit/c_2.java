package com.antonkarpenko.ffmpegkit;

import io.flutter.plugin.common.MethodChannel;

/**
 * The app's own posted success reply (R8 placed it in the ffmpeg-kit plugin's package): kind 1
 * gives [value] to the result on the thread it is posted to (ResultReplier.success).
 */
public final class c_2 implements Runnable {
    public final MethodChannel.Result result;
    public final Object value;
    public final int kind;

    public c_2(MethodChannel.Result result, Object value, int kind) {
        this.result = result;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                result.success(value);
                return;
            default:
                throw new IllegalStateException("c_2 kind " + kind);
        }
    }
}
