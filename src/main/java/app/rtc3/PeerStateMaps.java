/*
 * Two lookups, built once at class load and indexed by enum ordinal, that let WhipPeerObserver
 * branch on ICE and peer connection states by number. Any state not listed maps to 0.
 */
package app.rtc3;

import org.webrtc.PeerConnection;

/**
 * Case numbers for the ICE and peer connection states, indexed by ordinal.
 */
public abstract class PeerStateMaps {
    public static final int[] iceConnectionStateCases;
    public static final int[] peerConnectionStateCases;

    static {
        // ICE cases: connected 1, completed 2, failed 3, disconnected 4.
        int[] iceCases = new int[PeerConnection.IceConnectionState.values().length];
        // The NoSuchFieldError guards leave a slot at 0, rather than failing initialization, if
        // the WebRTC enum lacks that constant.
        try {
            iceCases[PeerConnection.IceConnectionState.CONNECTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            iceCases[PeerConnection.IceConnectionState.COMPLETED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            iceCases[PeerConnection.IceConnectionState.FAILED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            iceCases[PeerConnection.IceConnectionState.DISCONNECTED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        iceConnectionStateCases = iceCases;
        // Peer connection cases: connected 1, failed 2, disconnected 3. NEW, CONNECTING and CLOSED
        // stay 0, which WhipPeerObserver takes no action on.
        int[] peerCases = new int[PeerConnection.PeerConnectionState.values().length];
        try {
            peerCases[PeerConnection.PeerConnectionState.CONNECTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            peerCases[PeerConnection.PeerConnectionState.FAILED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            peerCases[PeerConnection.PeerConnectionState.DISCONNECTED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        peerConnectionStateCases = peerCases;
    }
}
