// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

/** Base of audio and video sources. */
public class MediaSource {
    public enum State { INITIALIZING, LIVE, ENDED, MUTED }

    private volatile State state = State.LIVE;

    public State state() { return state; }

    public void dispose() { state = State.ENDED; }
}
