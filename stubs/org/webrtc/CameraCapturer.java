// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import android.content.Context;
import android.os.Handler;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A camera capturer that keeps the capture state and reports it to its observer and events
 * handler. No camera session is opened (no native camera pipeline here), so it delivers no frames.
 */
class CameraCapturer implements CameraVideoCapturer {
    private final String cameraName;
    private final CameraEventsHandler eventsHandler;
    private final Object stateLock = new Object();
    private Handler cameraThreadHandler;
    private CapturerObserver capturerObserver;
    private boolean running;
    private int width;
    private int height;
    private int framerate;

    CameraCapturer(String cameraName, CameraEventsHandler eventsHandler) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler != null ? eventsHandler : new CameraEventsHandler() {
            @Override public void onCameraError(String errorDescription) {}
            @Override public void onCameraDisconnected() {}
            @Override public void onCameraFreezed(String errorDescription) {}
            @Override public void onCameraOpening(String cameraName) {}
            @Override public void onFirstFrameAvailable() {}
            @Override public void onCameraClosed() {}
        };
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
        this.cameraThreadHandler = surfaceTextureHelper == null ? null : surfaceTextureHelper.getHandler();
    }

    private void post(Runnable task) {
        if (cameraThreadHandler == null || !cameraThreadHandler.post(task)) task.run();
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        synchronized (stateLock) {
            if (capturerObserver == null) throw new IllegalStateException("CameraCapturer must be initialized before startCapture");
            if (running) return;
            running = true;
            this.width = width;
            this.height = height;
            this.framerate = framerate;
        }
        // Reports a successful start at once without opening any camera, unlike WebRTC, which
        // calls onCapturerStarted only after the camera session has opened or failed.
        post(() -> {
            eventsHandler.onCameraOpening(cameraName);
            capturerObserver.onCapturerStarted(true);
        });
    }

    @Override
    public void stopCapture() { stopCaptureWithTimeout(Long.MAX_VALUE); }

    @Override
    public boolean stopCaptureWithTimeout(long timeoutMs) {
        synchronized (stateLock) {
            if (!running) return true;
            running = false;
        }
        final CountDownLatch stopped = new CountDownLatch(1);
        post(() -> {
            capturerObserver.onCapturerStopped();
            eventsHandler.onCameraClosed();
            stopped.countDown();
        });
        try {
            return stopped.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        // Only stores the new format, unlike WebRTC, which stops capture and starts it again with
        // these values.
        synchronized (stateLock) {
            this.width = width;
            this.height = height;
            this.framerate = framerate;
        }
    }

    @Override
    public void dispose() { stopCapture(); }

    @Override
    public boolean isScreencast() { return false; }
}
