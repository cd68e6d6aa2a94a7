package render;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoSink;

/**
 * A place remote or local video is drawn to: a view-backed renderer with its sink, an id that
 * stays the same for the same view, and the renderer controls the call code drives.
 */
public interface RtcTarget {
    VideoSink getVideoSink();

    /** The sink, as {@link #getVideoSink()}. */
    default VideoSink videoSink() {
        return getVideoSink();
    }

    /** The sink, as {@link #getVideoSink()}. */
    default VideoSink sink() {
        return getVideoSink();
    }

    boolean supportsMirror();

    void initialize(EglBase.Context context);

    void pause();

    void disableFpsLimit();

    void setOverlayEnabled(boolean enabled);

    void setScalingType(RendererCommon.ScalingType scalingType);

    String getTargetId();

    void release();

    void setMirror(boolean enabled);

    /** Stops drawing new frames, as {@link #pause()}. */
    default void pauseRendering() {
        pause();
    }

    /** Draws frames again at the full rate, as {@link #disableFpsLimit()}. */
    default void resumeRendering() {
        disableFpsLimit();
    }

    /** Draws frames again at the full rate (the peer's video is received). */
    default void show() {
        disableFpsLimit();
    }

    /** Stops drawing new frames (the peer's video is not received). */
    default void hide() {
        pause();
    }
}
