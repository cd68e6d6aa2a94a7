// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import java.util.UUID;

/** The receiving half of a transceiver, with its remote track. */
public class RtpReceiver {
    private final String id = UUID.randomUUID().toString();
    private MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) { this.track = track; }

    public MediaStreamTrack track() { return track; }

    public String id() { return id; }

    public void dispose() {
        if (track != null && !track.isDisposed()) track.dispose();
        track = null;
    }
}
