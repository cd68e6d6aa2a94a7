package com.antonkarpenko.ffmpegkit;

import io.flutter.plugin.common.MethodChannel;

/**
 * The app's own posted error reply (R8 placed it in the ffmpeg-kit plugin's package): kind 1
 * gives the code, message and details to the result on the thread it is posted to
 * (ResultReplier.error).
 */
public final class b_2 implements Runnable {
    public final MethodChannel.Result result;
    public final String errorCode;
    public final String errorMessage;
    public final Object errorDetails;
    public final int kind;

    public b_2(MethodChannel.Result result, String errorCode, String errorMessage, Object errorDetails, int kind) {
        this.result = result;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetails = errorDetails;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                result.error(errorCode, errorMessage, errorDetails);
                return;
            default:
                throw new IllegalStateException("b_2 kind " + kind);
        }
    }
}
