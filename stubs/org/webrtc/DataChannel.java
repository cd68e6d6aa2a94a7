// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

/** A data channel announced by the remote side. */
public class DataChannel {
    private final String label;

    DataChannel(String label) { this.label = label; }

    public String label() { return label; }

    public void dispose() {}
}
