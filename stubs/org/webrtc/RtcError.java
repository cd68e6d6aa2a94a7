// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

/** Result of an engine call: success, or an error with its message. */
public final class RtcError {
    private final RtcException error;

    private RtcError(RtcException error) { this.error = error; }

    public static RtcError success() { return new RtcError(null); }

    public static RtcError error(String message) { return new RtcError(new RtcException(message)); }

    public boolean isSuccess() { return error == null; }

    public boolean isError() { return error != null; }

    public RtcException error() { return error; }
}
