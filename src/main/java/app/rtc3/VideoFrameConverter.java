package app.rtc3;

import app.task.ActionRunnable;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

/**
 * Converts a [FrameHandle] to a WebRTC-ready [VideoFrame].
 *
 * Only I420 CPU buffers are supported; the buffer is retained while WebRTC holds it.
 */
public abstract class VideoFrameConverter {
    public static final VideoFrame toVideoFrame(FrameHandle frameHandle) {
        RefCountedVideoFrame videoFrame = frameHandle.frame;
        if (videoFrame instanceof RefCountedI420Buffer) {
            RefCountedI420Buffer frame = (RefCountedI420Buffer) videoFrame;
            // The extra reference is held until WebRTC calls the release callback given to wrap.
            // Without it, the planes could be freed while WebRTC still reads them.
            frame.retain();
            // Wrap the returned JavaI420Buffer around the retained frame.
            JavaI420Buffer i420 = JavaI420Buffer.wrap(
                frame.getWidth(),
                frame.getHeight(),
                frame.getDataY(),
                frame.getStrideY(),
                frame.getDataU(),
                frame.getStrideU(),
                frame.getDataV(),
                frame.getStrideV(),
                new ActionRunnable(frame, 10));
            return new VideoFrame(i420, frameHandle.rotation, frameHandle.timestampNs);
        }
        if (videoFrame instanceof ZeroSizeBuffer) {
            throw new IllegalArgumentException("width must be > 0");
        }
        // Any buffer type other than I420 or zero-size is rejected here.
        throw new IllegalStateException("Unsupported CPU buffer type: " + videoFrame.getClass().getName());
    }
}
