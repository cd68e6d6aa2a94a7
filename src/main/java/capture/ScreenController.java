package capture;

import android.content.Context;
import android.os.Handler;

import app.audio2.MediaSessionCore;
import app.media3.ReceiverDispatcher;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.DisposableHandle;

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
    /** The engine's video-source listener registration; disposed on release. */
    public volatile DisposableHandle subscription;
    /** The delayed task posted to handler; removed on release. */
    public volatile Runnable timeoutTask;
    /** The on-screen indicator shown while capturing; hidden on the handler's thread at release. */
    public final Overlay overlay = new Overlay();

    /** Holds the indicator view, if one is shown. */
    public static final class Overlay {
        public volatile android.view.View view;

        public void hide() {
            android.view.View shown = view;
            if (shown != null) {
                shown.setVisibility(android.view.View.GONE);
            }
        }
    }

    /**
     * The controller BackendFactory id 1 builds: its capture session takes snapshots from backend,
     * and it follows the engine's video-source changes through observe until released.
     */
    public ScreenController(Context context, MediaSessionCore sessionCore, Handler handler, ReceiverDispatcher backend,
            Function1<Function0<Unit>, DisposableHandle> observe) {
        this.context = context;
        this.handler = handler;
        this.pipeline = new CaptureSession(null, null, null, backend, null, null);
        this.sessionCore = sessionCore;
        // A new video source makes the last capture state stale: the session is prepared again.
        this.subscription = observe.invoke(() -> {
            pipeline.prepare();
            return Unit.INSTANCE;
        });
    }

    public ScreenController(Context context, Handler handler, CaptureSession pipeline, MediaSessionCore sessionCore) {
        this.context = context;
        this.handler = handler;
        this.pipeline = pipeline;
        this.sessionCore = sessionCore;
    }
}
