package app.other;

import android.os.Handler;
import android.os.Looper;

/**
 * Shared state of the pending image download: the request and callback waiting for it, and the
 * task posted on the main-thread handler that will run it.
 */
public final class ImageDownloader {
    /** Main-thread handler the pending task is posted on. */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    /** Request waiting to run, or null when none is pending. */
    public static Object pendingRequest;

    /** Callback that receives the pending request's result, or null when none is pending. */
    public static Object pendingCallback;

    /** Task posted on {@link #handler} for the pending request. */
    public static Runnable pendingTask;

    private ImageDownloader() {
    }
}
