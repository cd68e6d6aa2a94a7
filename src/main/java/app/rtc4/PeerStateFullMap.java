/*
 * Maps each PeerConnectionState ordinal to a switch case number, with NEW as 1, CONNECTING 2,
 * CONNECTED 3, DISCONNECTED 4, FAILED 5 and CLOSED 6. The table is built once at class load, so
 * each switch is a single array read. A state the runtime lacks throws NoSuchFieldError inside its
 * own try, and its slot keeps 0.
 */
package app.rtc4;

import org.webrtc.PeerConnection;

public abstract class PeerStateFullMap {
    public static final int[] $SwitchMap$org$webrtc$PeerConnection$PeerConnectionState;

    static {
        int[] iArr = new int[PeerConnection.PeerConnectionState.values().length];
        try {
            iArr[PeerConnection.PeerConnectionState.NEW.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            iArr[PeerConnection.PeerConnectionState.CONNECTING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            iArr[PeerConnection.PeerConnectionState.CONNECTED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            iArr[PeerConnection.PeerConnectionState.DISCONNECTED.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            iArr[PeerConnection.PeerConnectionState.FAILED.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            iArr[PeerConnection.PeerConnectionState.CLOSED.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$org$webrtc$PeerConnection$PeerConnectionState = iArr;
    }
}
