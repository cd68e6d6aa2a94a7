// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

/** Owns the capture thread that capturers post their work to, and the requested texture size. */
public class SurfaceTextureHelper {
    /** Fork extra: told when a new camera texture frame is ready. */
    public interface OnTextureFrameAvailableListener {
        void onTextureFrameAvailable(int oesTextureId, float[] transformMatrix, long timestampNs);
    }

    private final HandlerThread thread;
    private final Handler handler;
    private final EglBase eglBase;
    private volatile boolean isQuitting;
    private int textureWidth;
    private int textureHeight;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
        eglBase = EglBase.create(sharedContext, EglBase.CONFIG_PLAIN);
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    public Handler getHandler() { return handler; }

    /** Body of setTextureSize on the capture thread. */
    public static void f(SurfaceTextureHelper helper, int textureWidth, int textureHeight) {
        helper.textureWidth = textureWidth;
        helper.textureHeight = textureHeight;
    }

    /** Ends the capture thread once its queued work is done. */
    public void dispose() {
        if (isQuitting) return;
        isQuitting = true;
        handler.post(eglBase::release);
        thread.quitSafely();
    }

    /** Fork extra: disposes and waits at most timeoutMs for the capture thread to end. */
    public boolean disposeAndAwaitRelease(long timeoutMs) {
        dispose();
        if (Thread.currentThread() == thread) return false;
        return ThreadUtils.joinUninterruptibly(thread, timeoutMs);
    }
}
