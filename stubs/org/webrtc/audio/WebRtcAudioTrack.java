// Stand-in for the WebRTC fork the app was built on (org.webrtc.audio), whose native core cannot load on the JVM.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * The playout side of an audio device module. Playout is started by the native core, which is
 * absent here, so no platform AudioTrack ever runs.
 */
class WebRtcAudioTrack {
    private final Context context;
    private final AudioManager audioManager;
    private final AudioAttributes audioAttributes;
    private final JavaAudioDeviceModule.AudioTrackErrorCallback errorCallback;
    private final JavaAudioDeviceModule.AudioTrackStateCallback stateCallback;
    private final boolean useLowLatency;
    private final boolean enableVolumeLogger;
    private volatile boolean speakerMute;

    WebRtcAudioTrack(Context context, AudioManager audioManager, AudioAttributes audioAttributes,
            JavaAudioDeviceModule.AudioTrackErrorCallback errorCallback,
            JavaAudioDeviceModule.AudioTrackStateCallback stateCallback, boolean useLowLatency,
            boolean enableVolumeLogger) {
        this.context = context;
        this.audioManager = audioManager;
        this.audioAttributes = audioAttributes;
        this.errorCallback = errorCallback;
        this.stateCallback = stateCallback;
        this.useLowLatency = useLowLatency;
        this.enableVolumeLogger = enableVolumeLogger;
    }

    public void setSpeakerMute(boolean mute) { speakerMute = mute; }

    /** Fork extra: the output device the running track is routed to; null, since none runs. */
    AudioDeviceInfo getRoutedOutputDevice() { return null; }
}
