package com.antonkarpenko.ffmpegkit;

import app.media3.MediaResources;
import io.flutter.plugin.common.MethodChannel;

/**
 * The app's own posted reply task (R8 placed it in the ffmpeg-kit plugin's package): the kind
 * picks the fixed answer given to a thumbnail, speech-recorder or video-editor call. It is
 * posted to the main thread, except kind 12, which runs on the video-editor executor.
 */
public final class a_2 implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;

    public a_2(int kind, MethodChannel.Result result) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public void run() {
        switch (kind) {
            // Photo-asset bytes (ThumbnailTask): no URI for the type and id (4), nothing loaded
            // (5) or a failed load (6). Like the other invalid requests of that channel, these
            // get a null reply rather than an error.
            case 4:
            case 5:
            case 6:
                result.success(null);
                return;
            // Speech recorder: the cancel is acknowledged once the partial file is gone.
            case 7:
                result.success(null);
                return;
            // Speech recorder: AudioRecord.Builder gave an uninitialized recorder.
            case 8:
                result.error("START_FAILED", "AudioRecord failed to initialize", null);
                return;
            // Speech recorder: stopped while the output file was being prepared, so it never
            // started.
            case 9:
                result.success(false);
                return;
            // Speech recorder: capture started.
            case 10:
                result.success(true);
                return;
            // Video editor dispose: the asset's retrievers are released on the editor executor,
            // after any queued work, and the reply goes back on the main thread.
            case 12:
                MediaResources.clearVideoRetrievers();
                MediaResources.mainHandler.post(new a_2(13, result));
                return;
            // Video editor: no asset is open (no retrievers), or dispose finished.
            case 13:
                result.success(null);
                return;
            default:
                throw new IllegalStateException("a_2 kind " + kind);
        }
    }
}
