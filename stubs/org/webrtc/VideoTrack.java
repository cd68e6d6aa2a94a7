// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A video track: frames of its source go to the sinks added to it while it is enabled. */
public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id, VIDEO_TRACK_KIND);
        this.source = source;
        if (source != null) source.addTrack(this);
    }

    public void addSink(VideoSink sink) {
        if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        if (!sinks.contains(sink)) sinks.add(sink);
    }

    public void removeSink(VideoSink sink) { sinks.remove(sink); }

    void deliver(VideoFrame frame) {
        if (isDisposed() || !enabled()) return;
        for (VideoSink sink : sinks) sink.onFrame(frame);
    }

    @Override
    public void dispose() {
        sinks.clear();
        if (source != null) source.removeTrack(this);
        super.dispose();
    }
}
