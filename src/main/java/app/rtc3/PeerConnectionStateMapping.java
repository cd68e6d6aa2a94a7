/*
 * Maps each PeerConnectionState ordinal to a switch case number: DISCONNECTED to 1, FAILED to 2,
 * every other state to 0. Each entry sits in its own try, so a constant missing from the loaded
 * library leaves only that entry at 0.
 */
package app.rtc3;

import org.webrtc.PeerConnection;

/**
 * PeerConnection.PeerConnectionState 的 switch 映射表
 */
public abstract class PeerConnectionStateMapping
{
    public static final int[] $SwitchMap$org$webrtc$PeerConnection$PeerConnectionState;

    static
    {
        int[] mapping = new int[PeerConnection.PeerConnectionState.values().length];
        try
        {
            mapping[PeerConnection.PeerConnectionState.DISCONNECTED.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            mapping[PeerConnection.PeerConnectionState.FAILED.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        $SwitchMap$org$webrtc$PeerConnection$PeerConnectionState = mapping;
    }
}
