// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Renders frames on its own thread. Without GL a frame is "drawn" by handing it to the drawing
 * observer and reporting it as presented, as long as an output surface exists, the video is not
 * paused and the frame rate limit allows it.
 */
public class EglRenderer implements VideoSink {
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    public interface RenderListener {
        void onRender(long timestampNs);
    }

    /** Fork extra: told about each drawn and presented frame and about release. */
    public interface RenderFrameObserver {
        void onDrawFrame(VideoFrame frame, long timestampNs);

        void onDrawFrame(VideoFrame frame, long timestampNs, VideoFrameDrawer drawer);

        void onFramePresented(long presentationTimestampNs);

        void onRelease();
    }

    protected final String name;
    private final Object handlerLock = new Object();
    private Handler renderThreadHandler;
    private HandlerThread renderThread;
    private EglBase eglBase;
    private RendererCommon.GlDrawer drawer;
    private final VideoFrameDrawer frameDrawer = new VideoFrameDrawer();
    private final ArrayList<FrameListener> frameListeners = new ArrayList<>();
    private final ArrayList<RenderListener> renderListeners = new ArrayList<>();
    private volatile RenderFrameObserver renderFrameObserver;
    private final Object fpsReductionLock = new Object();
    private long minRenderPeriodNs;
    private long nextFrameTimeNs;
    private volatile boolean mirrorHorizontally;
    private volatile float layoutAspectRatio;

    public EglRenderer(String name) { this.name = name; }

    /** Starts the render thread with an EGL context shared with sharedContext. */
    public void init(final EglBase.Context sharedContext, final int[] configAttributes, RendererCommon.GlDrawer drawer) {
        synchronized (handlerLock) {
            if (renderThreadHandler != null) throw new IllegalStateException(name + "Already initialized");
            this.drawer = drawer;
            renderThread = new HandlerThread(name + "EglRenderer");
            renderThread.start();
            renderThreadHandler = new Handler(renderThread.getLooper());
            // The EGL context is created on the calling thread here, while the library creates it
            // on the new render thread by posting the call there.
            eglBase = EglBase.create(sharedContext, configAttributes);
        }
    }

    public void createEglSurface(Surface surface) { createEglSurfaceInternal(surface); }

    public void createEglSurface(SurfaceTexture surfaceTexture) { createEglSurfaceInternal(surfaceTexture); }

    private void createEglSurfaceInternal(Object surface) {
        if (surface == null) throw new IllegalArgumentException("surface must not be null");
        synchronized (handlerLock) {
            if (renderThreadHandler == null) return;
            renderThreadHandler.post(() -> {
                // The Surface or SurfaceTexture is only checked for null and is not passed on; the
                // library builds its EGL window surface on that very object.
                if (eglBase != null && !eglBase.hasSurface()) eglBase.createSurface();
            });
        }
    }

    /** Stops the render thread after releasing its drawer and context; waits for it. */
    public void release() {
        final CountDownLatch eglCleanupBarrier = new CountDownLatch(1);
        synchronized (handlerLock) {
            if (renderThreadHandler == null) return;
            renderThreadHandler.postAtFrontOfQueue(() -> {
                if (drawer != null) {
                    drawer.release();
                    drawer = null;
                }
                frameDrawer.release();
                if (eglBase != null) {
                    eglBase.release();
                    eglBase = null;
                }
                frameListeners.clear();
                renderListeners.clear();
                eglCleanupBarrier.countDown();
            });
            renderThread.quitSafely();
            renderThreadHandler = null;
            renderThread = null;
        }
        ThreadUtils.awaitUninterruptibly(eglCleanupBarrier);
        RenderFrameObserver observer = renderFrameObserver;
        if (observer != null) observer.onRelease();
    }

    public void setMirror(final boolean mirror) { mirrorHorizontally = mirror; }

    public void setLayoutAspectRatio(float layoutAspectRatio) { this.layoutAspectRatio = layoutAspectRatio; }

    private void setFpsReduction(float fps) {
        synchronized (fpsReductionLock) {
            minRenderPeriodNs = fps <= 0 ? Long.MAX_VALUE : (long) (1_000_000_000L / fps);
            nextFrameTimeNs = System.nanoTime();
        }
    }

    public void disableFpsReduction() { setFpsReduction(Float.POSITIVE_INFINITY); }

    public void pauseVideo() { setFpsReduction(0); }

    /** Fork extra: sets the observer told about drawn and presented frames. */
    public void setRenderFrameObserver(RenderFrameObserver observer) { renderFrameObserver = observer; }

    @Override
    public void onFrame(VideoFrame frame) {
        synchronized (handlerLock) {
            if (renderThreadHandler == null) return;
            frame.retain();
            // Every frame is retained and queued as its own render task. The library keeps only
            // the newest pending frame and drops an older one that has not been drawn yet.
            renderThreadHandler.post(() -> {
                try {
                    renderFrameOnRenderThread(frame);
                } finally {
                    frame.release();
                }
            });
        }
    }

    private void renderFrameOnRenderThread(VideoFrame frame) {
        if (eglBase == null || !eglBase.hasSurface()) return;
        synchronized (fpsReductionLock) {
            if (minRenderPeriodNs == Long.MAX_VALUE) return;
            if (minRenderPeriodNs > 0) {
                final long now = System.nanoTime();
                if (now < nextFrameTimeNs) return;
                nextFrameTimeNs += minRenderPeriodNs;
                nextFrameTimeNs = Math.max(nextFrameTimeNs, now);
            }
        }
        final long timestampNs = frame.getTimestampNs();
        RenderFrameObserver observer = renderFrameObserver;
        if (observer != null) {
            observer.onDrawFrame(frame, timestampNs);
            observer.onDrawFrame(frame, timestampNs, frameDrawer);
        }
        // Nothing is drawn and the frame listeners are never called here, whereas the library
        // draws with GL and hands frame listeners bitmaps of drawn frames.
        for (RenderListener listener : renderListeners) listener.onRender(timestampNs);
        if (observer != null) observer.onFramePresented(timestampNs);
    }

    /** Releases the output surface on the render thread, then runs the callback there. */
    public void releaseEglSurface(final Runnable completionCallback) {
        synchronized (handlerLock) {
            if (renderThreadHandler != null) {
                renderThreadHandler.removeCallbacksAndMessages(null);
                renderThreadHandler.postAtFrontOfQueue(() -> {
                    if (eglBase != null) eglBase.releaseSurface();
                    completionCallback.run();
                });
                return;
            }
        }
        completionCallback.run();
    }

    /** Body of removeRenderListener on the render thread. */
    public static void j(EglRenderer renderer, CountDownLatch latch, RenderListener listener) {
        latch.countDown();
        renderer.renderListeners.remove(listener);
    }

    /** Body of removeFrameListener on the render thread. */
    public static void c(EglRenderer renderer, CountDownLatch latch, FrameListener listener) {
        latch.countDown();
        renderer.frameListeners.remove(listener);
    }
}
