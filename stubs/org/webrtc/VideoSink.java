// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
