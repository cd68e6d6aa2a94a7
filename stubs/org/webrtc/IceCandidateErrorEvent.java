// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

/** A failed ICE candidate gathering attempt. */
public final class IceCandidateErrorEvent {
    public final String address;
    public final int port;
    public final String url;
    public final int errorCode;
    public final String errorText;

    public IceCandidateErrorEvent(String address, int port, String url, int errorCode, String errorText) {
        this.address = address;
        this.port = port;
        this.url = url;
        this.errorCode = errorCode;
        this.errorText = errorText;
    }
}
