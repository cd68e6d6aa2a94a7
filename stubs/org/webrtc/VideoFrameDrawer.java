// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

/** Uploads and draws frames with a GlDrawer; it holds no GL objects here. */
public class VideoFrameDrawer {
    public void release() {}
}
