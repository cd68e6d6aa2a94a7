// Stand-in for the WebRTC fork the app was built on (org.webrtc.audio), whose native core cannot load on the JVM.
package org.webrtc.audio;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

/** The platform echo canceler and noise suppressor of one recording session. */
class WebRtcAudioEffects {
    private AcousticEchoCanceler aec;
    private NoiseSuppressor ns;
    private boolean shouldEnableAec;
    private boolean shouldEnableNs;

    public synchronized boolean setAEC(boolean enable) {
        if (enable && !AcousticEchoCanceler.isAvailable()) {
            shouldEnableAec = false;
            return false;
        }
        shouldEnableAec = enable;
        return true;
    }

    public synchronized boolean setNS(boolean enable) {
        if (enable && !NoiseSuppressor.isAvailable()) {
            shouldEnableNs = false;
            return false;
        }
        shouldEnableNs = enable;
        return true;
    }

    /** Creates the effects for the session and turns each on or off as requested. */
    public synchronized void enable(int audioSession) {
        if (aec != null || ns != null) throw new IllegalStateException("Effects are already enabled");
        if (AcousticEchoCanceler.isAvailable()) {
            aec = AcousticEchoCanceler.create(audioSession);
            if (aec != null) aec.setEnabled(shouldEnableAec);
        }
        if (NoiseSuppressor.isAvailable()) {
            ns = NoiseSuppressor.create(audioSession);
            if (ns != null) ns.setEnabled(shouldEnableNs);
        }
    }

    public synchronized void release() {
        if (aec != null) {
            aec.release();
            aec = null;
        }
        if (ns != null) {
            ns.release();
            ns = null;
        }
    }

    static boolean isAcousticEchoCancelerSupported() { return AcousticEchoCanceler.isAvailable(); }

    static boolean isNoiseSuppressorSupported() { return NoiseSuppressor.isAvailable(); }
}
