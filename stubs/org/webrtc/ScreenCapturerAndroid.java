// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Captures the screen through a MediaProjection granted by the given permission result. The
 * projection is obtained and stopped for real; frames would come from a virtual display drawing
 * into the helper's texture, which needs GL, so none are counted here.
 */
public class ScreenCapturerAndroid implements VideoCapturer, VideoSink {
    private final Intent mediaProjectionPermissionResultData;
    private final MediaProjection.Callback mediaProjectionCallback;
    private SurfaceTextureHelper surfaceTextureHelper;
    private CapturerObserver capturerObserver;
    private MediaProjectionManager mediaProjectionManager;
    private MediaProjection mediaProjection;
    private long numCapturedFrames;
    private boolean isDisposed;
    private int width;
    private int height;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    private void checkNotDisposed() {
        if (isDisposed) throw new RuntimeException("capturer is disposed.");
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        checkNotDisposed();
        if (capturerObserver == null) throw new RuntimeException("capturerObserver not set.");
        if (surfaceTextureHelper == null) throw new RuntimeException("surfaceTextureHelper not set.");
        this.capturerObserver = capturerObserver;
        this.surfaceTextureHelper = surfaceTextureHelper;
        mediaProjectionManager = (MediaProjectionManager) applicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    @Override
    public synchronized void startCapture(int width, int height, int ignoredFramerate) {
        checkNotDisposed();
        this.width = width;
        this.height = height;
        mediaProjection = mediaProjectionManager == null ? null
                : mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, mediaProjectionPermissionResultData);
        if (mediaProjection != null) mediaProjection.registerCallback(mediaProjectionCallback, surfaceTextureHelper.getHandler());
        // Passes false when no projection could be obtained. The real capturer creates a virtual
        // display and starts listening for frames first, then always reports true.
        capturerObserver.onCapturerStarted(mediaProjection != null);
    }

    @Override
    public void stopCapture() { stopCaptureWithTimeout(Long.MAX_VALUE); }

    /** Fork extra: stops on the capture thread, waiting at most timeoutMs; true when it stopped in time. */
    public boolean stopCaptureWithTimeout(long timeoutMs) {
        checkNotDisposed();
        final AtomicBoolean stopped = new AtomicBoolean();
        final CountDownLatch latch = new CountDownLatch(1);
        Handler handler = surfaceTextureHelper == null ? null : surfaceTextureHelper.getHandler();
        if (handler == null || !handler.post(() -> a(this, stopped, latch))) a(this, stopped, latch);
        try {
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return stopped.get();
    }

    /** Body of the stop on the capture thread. */
    public static void a(ScreenCapturerAndroid capturer, AtomicBoolean stopped, CountDownLatch latch) {
        synchronized (capturer) {
            // Unlike the real capturer, nothing stops a frame listener or releases a virtual
            // display first, since this stub never started either.
            if (capturer.capturerObserver != null) capturer.capturerObserver.onCapturerStopped();
            if (capturer.mediaProjection != null) {
                capturer.mediaProjection.unregisterCallback(capturer.mediaProjectionCallback);
                capturer.mediaProjection.stop();
                capturer.mediaProjection = null;
            }
        }
        stopped.set(true);
        latch.countDown();
    }

    @Override
    public synchronized void dispose() { isDisposed = true; }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int ignoredFramerate) {
        checkNotDisposed();
        // Only the size is recorded. The real capturer also rebuilds its virtual display at the
        // new size on the capture thread.
        this.width = width;
        this.height = height;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        numCapturedFrames++;
        capturerObserver.onFrameCaptured(frame);
    }

    @Override
    public boolean isScreencast() { return true; }

    public long getNumCapturedFrames() { return numCapturedFrames; }
}
