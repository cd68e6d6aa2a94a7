/*
 * Joins a microphone recorder and a playback track into an audio device module whose native
 * counterpart is created on the first getNative call and reused after that. The constructor checks
 * the native bridge version, reads the output sample rate and builds both halves. Methods that
 * change state are synchronized and throw once release has run. The state getters are
 * unsynchronized and still answer afterwards. release runs its work only once: it detaches the
 * capture observer and drops the native reference.
 */
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.webrtc.JniCommon;

public final class SellyAudioDeviceModule implements AudioDeviceModule {
    public static final int PERMISSION_REQUIRED = 1;
    public static final int DEVICE_UNAVAILABLE = 2;
    public static final int STOP_TIMEOUT = 3;

    private final Context context;
    private final AudioManager audioManager;
    private final SellyAudioRecord input;
    private final WebRtcAudioTrack output;
    private final int outputRate;
    private long nativeModule;
    /**
     * Volatile because getRoutedOutputDevice reads it without taking the lock.
     */
    private volatile boolean released;

    public SellyAudioDeviceModule(Context appContext) {
        // Any native version other than 1 aborts construction before a recorder or track is built.
        if (getBridgeVersion() != 1) {
            throw new IllegalStateException("Capture bridge mismatch");
        }
        // The module keeps the application context, not the one passed in.
        context = appContext.getApplicationContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The track and the native module are both given this rate, read once here.
        outputRate = WebRtcAudioManager.getSampleRate(audioManager);
        input = new SellyAudioRecord(context,
                JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported(),
                JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported());
        output = new WebRtcAudioTrack(context, audioManager, null, null, null, false, false);
    }

    private void checkOpen() {
        if (released) {
            throw new IllegalStateException("Capture module released");
        }
    }

    /**
     * The recorder's result is returned unchanged.
     */
    public synchronized long setMicrophoneCaptureEnabled(boolean enabled) {
        checkOpen();
        return input.setCaptureEnabled(enabled);
    }

    /**
     * Neither this nor isCaptureSessionIdle checks for release, so both still work after it.
     */
    public CaptureState getCaptureState() {
        return input.state();
    }

    public boolean isCaptureSessionIdle() {
        return input.isSessionIdle();
    }

    public interface CaptureOriginObserver {
        void onFrame(long elapsedRealtimeNs, boolean activeAudioData);
    }

    public synchronized void setCaptureOriginObserver(CaptureOriginObserver value) {
        checkOpen();
        // A null observer clears the recorder's observer; otherwise a lambda passes both arguments
        // through unchanged.
        input.setCaptureOriginObserver(value == null
                ? null
                : (elapsedRealtimeNs, activeAudioData) ->
                value.onFrame(elapsedRealtimeNs, activeAudioData));
    }

    @Override
    public synchronized long getNative(long jniEnvironment) {
        checkOpen();
        // Only the first call builds the handle, so a later call with a different jniEnvironment
        // gets the same handle back.
        if (nativeModule == 0L) {
            nativeModule = nativeCreate(context, audioManager, input, output, jniEnvironment, outputRate);
        }
        return nativeModule;
    }

    public AudioDeviceInfo getRoutedOutputDevice() {
        // The flag is checked both before and after the track query, so a release that races with
        // the unlocked call gives null.
        if (released) return null;
        final AudioDeviceInfo device = output.getRoutedOutputDevice();
        return released ? null : device;
    }

    @Override
    public synchronized void setMicrophoneMute(boolean mute) {
        checkOpen();
        input.setMute(mute);
    }

    /** Turns the device's echo canceller and noise suppressor on or off for the next recorder. */
    public synchronized void setHardwareProcessing(boolean enabled) {
        checkOpen();
        // Both processors follow the same flag; they cannot be set apart here.
        input.enableAec(enabled);
        input.enableNs(enabled);
    }

    @Override
    public synchronized void setSpeakerMute(boolean mute) {
        checkOpen();
        output.setSpeakerMute(mute);
    }

    @Override
    public synchronized void release() {
        if (released) return;
        // The flag is set first so that unlocked readers see the release at once, and a repeated
        // call returns early above.
        released = true;
        input.setCaptureOriginObserver(null);
        final long native_module = nativeModule;
        // The native reference is dropped only if getNative created one, then zeroed so it is
        // never released twice.
        if (native_module != 0L) {
            JniCommon.nativeReleaseRef(native_module);
            nativeModule = 0L;
        }
    }

    public static int getBridgeVersion() {
        // Folds every native version other than 1 into 0, which the constructor rejects.
        return nativeGetVersion() == 1 ? 1 : 0;
    }

    public static int getCaptureOriginBridgeVersion() {
        return 1;
    }

    public static int getPlayoutRouteBridgeVersion() {
        return 1;
    }

    public static int getCaptureStateBridgeVersion() {
        return 1;
    }

    private static native int nativeGetVersion();

    private static native long nativeCreate(
            Context context, AudioManager audioManager, SellyAudioRecord input, WebRtcAudioTrack output, long jniEnvironment, int sampleRate);

    /**
     * Immutable snapshot of capture status; the constructors take requestId first, although the
     * fields declare requested first.
     */
    public static final class CaptureState {
        public final boolean requested;
        public final boolean hardwareActive;
        public final boolean engineRunning;
        public final int error;
        public final long requestId;
        public final long deliveredFrames;
        public final long recordedFrames;
        public final long lastRecordedFrameNs;
        public final int systemSilenced;

        public CaptureState(
                long requestId,
                boolean requested,
                boolean hardwareActive,
                boolean engineRunning,
                int error,
                long deliveredFrames) {
            // Fills recordedFrames and lastRecordedFrameNs with 0 and systemSilenced with -1.
            this(requestId, requested, hardwareActive, engineRunning, error, deliveredFrames, 0, 0, -1);
        }

        public CaptureState(
                long requestId,
                boolean requested,
                boolean hardwareActive,
                boolean engineRunning,
                int error,
                long deliveredFrames,
                long recordedFrames,
                long lastRecordedFrameNs,
                int systemSilenced) {
            this.requestId = requestId;
            this.requested = requested;
            this.hardwareActive = hardwareActive;
            this.engineRunning = engineRunning;
            this.error = error;
            this.deliveredFrames = deliveredFrames;
            this.recordedFrames = recordedFrames;
            this.lastRecordedFrameNs = lastRecordedFrameNs;
            this.systemSilenced = systemSilenced;
        }
    }
}
