// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video source: frames given to its capturer observer go to the tracks made from it. The requested
 * output format is kept; frames are passed on as they come (no native scaler).
 */
public class VideoSource extends MediaSource {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile boolean isScreencast;
    private volatile boolean capturerRunning;
    private volatile int targetWidth;
    private volatile int targetHeight;
    private volatile int targetFps;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) { capturerRunning = success; }

        @Override
        public void onCapturerStopped() { capturerRunning = false; }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack track : tracks) track.deliver(frame);
        }
    };

    VideoSource(boolean isScreencast) { this.isScreencast = isScreencast; }

    public void adaptOutputFormat(int width, int height, int fps) {
        targetWidth = width;
        targetHeight = height;
        targetFps = fps;
    }

    public void setIsScreencast(boolean isScreencast) { this.isScreencast = isScreencast; }

    public CapturerObserver getCapturerObserver() { return capturerObserver; }

    void addTrack(VideoTrack track) { tracks.add(track); }

    void removeTrack(VideoTrack track) { tracks.remove(track); }

    @Override
    public void dispose() {
        tracks.clear();
        super.dispose();
    }
}
