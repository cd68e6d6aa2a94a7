package org.webrtc;

/**
 * Hands a SellyAudioMixer's native objects to PeerConnectionFactory.Builder: kind 0 is the capture
 * processing ({@link #createNativeAudioFrameProcessor}), kind 1 the local playout mixer
 * ({@link #createNativeAudioMixer}). Both are asked for while the mixer builds the factory.
 */
final class PhaseKind implements AudioFrameProcessorFactory, AudioMixerFactory {
    private final SellyAudioMixer mixer;
    private final int kind;

    PhaseKind(SellyAudioMixer mixer, int kind) {
        this.mixer = mixer;
        this.kind = kind;
    }

    @Override
    public long createNativeAudioFrameProcessor() {
        if (kind != 0) throw new IllegalStateException("Not an audio frame processor factory");
        return SellyAudioMixer.createProcessingHandle(mixer);
    }

    @Override
    public long createNativeAudioMixer() {
        if (kind != 1) throw new IllegalStateException("Not an audio mixer factory");
        return SellyAudioMixer.createLocalPlayoutMixerHandle(mixer);
    }
}
