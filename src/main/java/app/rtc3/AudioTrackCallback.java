/*
 * Bridges the WebRTC audio device module's track lifecycle to WhepClient: a track start begins the
 * client's audio stats monitor, and a track stop does nothing.
 */
package app.rtc3;

import org.webrtc.audio.JavaAudioDeviceModule;

public final class AudioTrackCallback implements JavaAudioDeviceModule.AudioTrackStateCallback {
    public final WhepClient this$0;

    public AudioTrackCallback(WhepClient whepClient) {
        this.this$0 = whepClient;
    }

    @Override
    public void onWebRtcAudioTrackStart() {
        this.this$0.startAudioStatsMonitor();
    }

    @Override
    public void onWebRtcAudioTrackStop() {
    }
}
