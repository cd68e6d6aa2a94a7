/*
 * Maps PeerConnectionState ordinals to switch cases for only the failure-like states: FAILED is 1,
 * DISCONNECTED is 2 and CLOSED is 3. Every other state stays 0, which no case matches.
 */
package app.rtc4;

import org.webrtc.PeerConnection;

public abstract class PeerStateFailureMap {
    public static final int[] $SwitchMap$org$webrtc$PeerConnection$PeerConnectionState;

    static {
        int[] iArr = new int[PeerConnection.PeerConnectionState.values().length];
        try {
            iArr[PeerConnection.PeerConnectionState.FAILED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            iArr[PeerConnection.PeerConnectionState.DISCONNECTED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            iArr[PeerConnection.PeerConnectionState.CLOSED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$org$webrtc$PeerConnection$PeerConnectionState = iArr;
    }
}
