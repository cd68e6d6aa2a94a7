// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

/** A group of tracks under one stream id (Plan B callbacks only). */
public class MediaStream {
    private final String id;

    MediaStream(String id) { this.id = id; }

    public String getId() { return id; }

    public void dispose() {}

    @Override
    public String toString() { return "[" + id + "]"; }
}
