// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** A SurfaceView that renders the frames it is given through an EglRenderer. */
public class SurfaceViewRenderer extends SurfaceView
        implements SurfaceHolder.Callback, VideoSink, RendererCommon.RendererEvents {
    private final String resourceName;
    private final EglRenderer eglRenderer;
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean enableFixedSize;
    private int rotatedFrameWidth;
    private int rotatedFrameHeight;
    private int surfaceWidth;
    private int surfaceHeight;
    private boolean isFirstFrameRendered;
    private int frameRotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
        this.resourceName = getResourceName();
        eglRenderer = new EglRenderer(resourceName);
        getHolder().addCallback(this);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.resourceName = getResourceName();
        eglRenderer = new EglRenderer(resourceName);
        getHolder().addCallback(this);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        rotatedFrameWidth = 0;
        rotatedFrameHeight = 0;
        eglRenderer.init(sharedContext, EglBase.CONFIG_PLAIN, new GlRectDrawer());
        SurfaceHolder holder = getHolder();
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            eglRenderer.createEglSurface(holder.getSurface());
        }
    }

    public void release() { eglRenderer.release(); }

    /**
     * Unlike the real view, no method here checks that it runs on the main thread.
     */
    public void setEnableHardwareScaler(boolean enabled) {
        enableFixedSize = enabled;
        updateSurfaceSize();
    }

    public void setMirror(final boolean mirror) { eglRenderer.setMirror(mirror); }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        // No onMeasure in this stub reads the scaling type, so the view keeps its layout size. The
        // real view measures itself from this type.
        this.scalingType = scalingType;
        requestLayout();
    }

    public void disableFpsReduction() { eglRenderer.disableFpsReduction(); }

    public void pauseVideo() { eglRenderer.pauseVideo(); }

    /** Fork extra: passes the observer to the renderer. */
    public void setRenderFrameObserver(EglRenderer.RenderFrameObserver observer) {
        eglRenderer.setRenderFrameObserver(observer);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // The events fire here as each frame arrives, before it is drawn. In the real view they
        // come from its renderer once a frame has been drawn.
        updateFrameDimensionsAndReportEvents(frame);
        eglRenderer.onFrame(frame);
    }

    private void updateFrameDimensionsAndReportEvents(VideoFrame frame) {
        if (!isFirstFrameRendered) {
            isFirstFrameRendered = true;
            onFirstFrameRendered();
        }
        final int width = frame.getRotatedWidth();
        final int height = frame.getRotatedHeight();
        if (rotatedFrameWidth != width || rotatedFrameHeight != height || frameRotation != frame.getRotation()) {
            frameRotation = frame.getRotation();
            onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        eglRenderer.setLayoutAspectRatio((right - left) / (float) Math.max(1, bottom - top));
        updateSurfaceSize();
    }

    private void updateSurfaceSize() {
        if (enableFixedSize && rotatedFrameWidth != 0 && rotatedFrameHeight != 0 && getWidth() != 0 && getHeight() != 0) {
            final float layoutAspectRatio = getWidth() / (float) getHeight();
            final float frameAspectRatio = rotatedFrameWidth / (float) rotatedFrameHeight;
            final int drawnFrameWidth;
            final int drawnFrameHeight;
            if (frameAspectRatio > layoutAspectRatio) {
                drawnFrameWidth = (int) (rotatedFrameHeight * layoutAspectRatio);
                drawnFrameHeight = rotatedFrameHeight;
            } else {
                drawnFrameWidth = rotatedFrameWidth;
                drawnFrameHeight = (int) (rotatedFrameWidth / layoutAspectRatio);
            }
            final int width = Math.min(getWidth(), drawnFrameWidth);
            final int height = Math.min(getHeight(), drawnFrameHeight);
            if (width != surfaceWidth || height != surfaceHeight) {
                surfaceWidth = width;
                surfaceHeight = height;
                getHolder().setFixedSize(width, height);
            }
        } else {
            surfaceWidth = surfaceHeight = 0;
            getHolder().setSizeFromLayout();
        }
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        eglRenderer.createEglSurface(holder.getSurface());
        surfaceWidth = surfaceHeight = 0;
        updateSurfaceSize();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        final java.util.concurrent.CountDownLatch completionLatch = new java.util.concurrent.CountDownLatch(1);
        eglRenderer.releaseEglSurface(completionLatch::countDown);
        ThreadUtils.awaitUninterruptibly(completionLatch);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    private String getResourceName() {
        try {
            return getResources().getResourceEntryName(getId());
        } catch (android.content.res.Resources.NotFoundException e) {
            return "";
        }
    }

    @Override
    public void onFirstFrameRendered() {
        if (rendererEvents != null) rendererEvents.onFirstFrameRendered();
    }

    @Override
    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        if (rendererEvents != null) rendererEvents.onFrameResolutionChanged(videoWidth, videoHeight, rotation);
        int rotatedWidth = rotation == 0 || rotation == 180 ? videoWidth : videoHeight;
        int rotatedHeight = rotation == 0 || rotation == 180 ? videoHeight : videoWidth;
        // This is always posted, even from the UI thread. The real view runs it at once when
        // called on the main thread.
        post(() -> a(this, rotatedWidth, rotatedHeight));
    }

    /** Records the new rotated frame size on the UI thread and lays the view out again. */
    public static void a(SurfaceViewRenderer renderer, int rotatedWidth, int rotatedHeight) {
        renderer.rotatedFrameWidth = rotatedWidth;
        renderer.rotatedFrameHeight = rotatedHeight;
        renderer.updateSurfaceSize();
        renderer.requestLayout();
    }
}
