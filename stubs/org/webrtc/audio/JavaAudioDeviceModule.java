// Stand-in for the WebRTC fork the app was built on (org.webrtc.audio), whose native core cannot load on the JVM.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import java.util.concurrent.atomic.AtomicLong;

/** The Java audio device module: platform recording and playout with their callbacks. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackError(String errorMessage);
    }

    public interface AudioTrackStateCallback {
        void onWebRtcAudioTrackStart();

        void onWebRtcAudioTrackStop();
    }

    public static class Builder {
        private final Context context;
        private final AudioManager audioManager;
        private AudioTrackStateCallback audioTrackStateCallback;

        private Builder(Context context) {
            this.context = context;
            this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        public Builder setAudioTrackStateCallback(AudioTrackStateCallback audioTrackStateCallback) {
            this.audioTrackStateCallback = audioTrackStateCallback;
            return this;
        }

        /**
         * Only the playout side is built here, while WebRTC's builder also makes a recording side,
         * so this module has no microphone input.
         */
        public JavaAudioDeviceModule createAudioDeviceModule() {
            WebRtcAudioTrack audioOutput = new WebRtcAudioTrack(context, audioManager, null, null,
                    audioTrackStateCallback, false, true);
            return new JavaAudioDeviceModule(context, audioManager, audioOutput);
        }
    }

    private static final AtomicLong nextHandle = new AtomicLong(1);

    private final Context context;
    private final AudioManager audioManager;
    private final WebRtcAudioTrack audioOutput;
    private final Object nativeLock = new Object();
    private long nativeAudioDeviceModule;
    private volatile boolean microphoneMute;

    private JavaAudioDeviceModule(Context context, AudioManager audioManager, WebRtcAudioTrack audioOutput) {
        this.context = context;
        this.audioManager = audioManager;
        this.audioOutput = audioOutput;
    }

    public static Builder builder(Context context) { return new Builder(context); }

    public static boolean isBuiltInAcousticEchoCancelerSupported() {
        return WebRtcAudioEffects.isAcousticEchoCancelerSupported();
    }

    public static boolean isBuiltInNoiseSuppressorSupported() {
        return WebRtcAudioEffects.isNoiseSuppressorSupported();
    }

    /** Stands for the native module: one handle per module, made on the first call. */
    @Override
    public long getNative(long webrtcEnvRef) {
        synchronized (nativeLock) {
            // The handle is a counter value, not a native pointer as in WebRTC, whose first call
            // creates the native module through JNI. After release(), the next call hands out a
            // new number.
            if (nativeAudioDeviceModule == 0) nativeAudioDeviceModule = nextHandle.getAndIncrement();
            return nativeAudioDeviceModule;
        }
    }

    @Override
    public void release() {
        synchronized (nativeLock) {
            nativeAudioDeviceModule = 0;
        }
    }

    @Override
    public void setSpeakerMute(boolean mute) { audioOutput.setSpeakerMute(mute); }

    /**
     * Only the flag is stored, while WebRTC passes it to the recording side, which then records
     * silence.
     */
    @Override
    public void setMicrophoneMute(boolean mute) { microphoneMute = mute; }

    /** Fork extra: the output device playout is routed to, or null when nothing plays. */
    public AudioDeviceInfo getRoutedOutputDevice() { return audioOutput.getRoutedOutputDevice(); }
}
