package capture;

import android.content.Context;
import android.os.Handler;

import app.audio2.MediaSessionCore;

/**
 * Controller of one capture session: the context it checks permissions with, the handler its
 * delayed work is posted to, the pipeline whose state it publishes, and the media session core it
 * acquires. released and stopped are set when it is torn down.
 */
public class ScreenController {
    public final Context context;
    public final Handler handler;
    public final CaptureSession pipeline;
    public final MediaSessionCore sessionCore;
    public volatile boolean released;
    public volatile boolean stopped;

    public ScreenController(Context context, Handler handler, CaptureSession pipeline, MediaSessionCore sessionCore) {
        this.context = context;
        this.handler = handler;
        this.pipeline = pipeline;
        this.sessionCore = sessionCore;
    }
}
