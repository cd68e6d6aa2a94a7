// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

/** Fork extra: a frame cryptor attached to a sender or receiver; dispose detaches it. */
public class SellyXorFrameCrypto {
    private volatile boolean disposed;

    public void dispose() { disposed = true; }
}
