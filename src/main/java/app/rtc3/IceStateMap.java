/*
 * Builds, at class load, a lookup from ICE connection state ordinal to a case number: 1 for
 * connected, 2 for disconnected, 3 for failed and 0 for every other state.
 */
package app.rtc3;

import org.webrtc.PeerConnection;

/**
 * Case numbers for the ICE connection states, indexed by ordinal.
 */
public abstract class IceStateMap {
    public static final int[] iceConnectionStateCases;

    static {
        int[] cases = new int[PeerConnection.IceConnectionState.values().length];
        // Each assignment catches NoSuchFieldError, so a WebRTC build missing that constant leaves
        // its slot at 0 instead of breaking class initialization.
        try {
            cases[PeerConnection.IceConnectionState.CONNECTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            cases[PeerConnection.IceConnectionState.DISCONNECTED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            cases[PeerConnection.IceConnectionState.FAILED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        iceConnectionStateCases = cases;
    }
}
