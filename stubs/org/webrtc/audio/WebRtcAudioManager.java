// Stand-in for the WebRTC fork the app was built on (org.webrtc.audio), whose native core cannot load on the JVM.
package org.webrtc.audio;

import android.media.AudioManager;

class WebRtcAudioManager {
    private static final int DEFAULT_SAMPLE_RATE_HZ = 16000;

    /** The native output sample rate the system reports, or 16 kHz when it reports none. */
    static int getSampleRate(AudioManager audioManager) {
        final String rate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        if (rate == null) return DEFAULT_SAMPLE_RATE_HZ;
        try {
            return Integer.parseInt(rate);
        } catch (NumberFormatException e) {
            return DEFAULT_SAMPLE_RATE_HZ;
        }
    }
}
