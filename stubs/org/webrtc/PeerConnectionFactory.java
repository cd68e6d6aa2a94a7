// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.webrtc.audio.AudioDeviceModule;

/**
 * Makes peer connections, sources and tracks. The native objects the builder's factories hand over
 * are asked for once, at build time, and released on dispose. Peer connection callbacks run on the
 * factory's own signaling thread.
 */
public class PeerConnectionFactory {
    public static class Options {
        public int networkIgnoreMask;
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
    }

    public static class Builder {
        private Options options;
        private AudioDeviceModule audioDeviceModule;
        private AudioEncoderFactoryFactory audioEncoderFactoryFactory;
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;
        private AudioFrameProcessorFactory audioFrameProcessorFactory;
        private AudioMixerFactory audioMixerFactory;

        private Builder() {}

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public Builder setAudioEncoderFactoryFactory(AudioEncoderFactoryFactory audioEncoderFactoryFactory) {
            if (audioEncoderFactoryFactory == null) {
                throw new IllegalArgumentException("PeerConnectionFactory.Builder does not accept a null AudioEncoderFactoryFactory.");
            }
            this.audioEncoderFactoryFactory = audioEncoderFactoryFactory;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        /** Fork extra: the capture-side audio frame processor. */
        public Builder setAudioFrameProcessorFactory(AudioFrameProcessorFactory audioFrameProcessorFactory) {
            this.audioFrameProcessorFactory = audioFrameProcessorFactory;
            return this;
        }

        /** Fork extra: the playout mixer. */
        public Builder setAudioMixerFactory(AudioMixerFactory audioMixerFactory) {
            this.audioMixerFactory = audioMixerFactory;
            return this;
        }

        /** Builds the factory, asking each given factory for its native object on this thread. */
        public PeerConnectionFactory createPeerConnectionFactory() {
            // Unlike the library, this stub does not check that initialize ran, where the library
            // throws IllegalStateException. A null audio device module also stays null here, where
            // the library builds a default Java audio device module.
            List<Long> handles = new ArrayList<>();
            if (audioDeviceModule != null) audioDeviceModule.getNative(0L);
            if (audioEncoderFactoryFactory != null) handles.add(audioEncoderFactoryFactory.createNativeAudioEncoderFactory());
            if (audioFrameProcessorFactory != null) handles.add(audioFrameProcessorFactory.createNativeAudioFrameProcessor());
            if (audioMixerFactory != null) handles.add(audioMixerFactory.createNativeAudioMixer());
            return new PeerConnectionFactory(this, handles);
        }
    }

    private final Options options;
    private final AudioDeviceModule audioDeviceModule;
    private final VideoEncoderFactory videoEncoderFactory;
    private final VideoDecoderFactory videoDecoderFactory;
    private final List<Long> nativeHandles;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean disposed;

    private PeerConnectionFactory(Builder builder, List<Long> nativeHandles) {
        this.options = builder.options == null ? new Options() : builder.options;
        this.audioDeviceModule = builder.audioDeviceModule;
        this.videoEncoderFactory = builder.videoEncoderFactory;
        this.videoDecoderFactory = builder.videoDecoderFactory;
        this.nativeHandles = nativeHandles;
    }

    /** The process-wide settings of {@link #initialize}; only the application context is kept. */
    public static class InitializationOptions {
        public final android.content.Context applicationContext;

        private InitializationOptions(android.content.Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(android.content.Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final android.content.Context applicationContext;

            Builder(android.content.Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    private static volatile InitializationOptions initializationOptions;

    /** Records the settings; there is no native library to load here. */
    public static void initialize(InitializationOptions options) {
        initializationOptions = options;
    }

    public static Builder builder() { return new Builder(); }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        checkFactoryExists();
        if (observer == null) return null;
        return new PeerConnection(this, rtcConfig, observer, signalingThread);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        checkFactoryExists();
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkFactoryExists();
        return new VideoTrack(id, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkFactoryExists();
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkFactoryExists();
        return new AudioTrack(id, source);
    }

    /** Opus, the fork's AAC (MPEG4-GENERIC), G722, PCMU and PCMA; VP8, VP9, AV1 and the decoder factory's codecs. */
    public RtpCapabilities getRtpReceiverCapabilities(MediaStreamTrack.MediaType mediaType) {
        // The library asks the native media engine for these codecs, but this stub returns a fixed
        // list. Video payload types count up from 97 in the order the decoder factory lists its
        // codecs. With no decoder factory, or one that lists none, this gives VP8 97, VP9 98 and
        // AV1 99.
        checkFactoryExists();
        List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>();
        if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
            Map<String, String> opus = new HashMap<>();
            opus.put("minptime", "10");
            opus.put("useinbandfec", "1");
            codecs.add(new RtpCapabilities.CodecCapability(111, "opus", mediaType, 48000, 2, opus));
            codecs.add(new RtpCapabilities.CodecCapability(96, "MPEG4-GENERIC", mediaType, 48000, 2, new HashMap<>()));
            codecs.add(new RtpCapabilities.CodecCapability(9, "G722", mediaType, 8000, 1, new HashMap<>()));
            codecs.add(new RtpCapabilities.CodecCapability(0, "PCMU", mediaType, 8000, 1, new HashMap<>()));
            codecs.add(new RtpCapabilities.CodecCapability(8, "PCMA", mediaType, 8000, 1, new HashMap<>()));
        } else {
            List<VideoCodecInfo> video = new ArrayList<>();
            if (videoDecoderFactory != null) video.addAll(Arrays.asList(videoDecoderFactory.getSupportedCodecs()));
            if (video.isEmpty()) {
                video.add(new VideoCodecInfo("VP8", new HashMap<>()));
                video.add(new VideoCodecInfo("VP9", new HashMap<>()));
                video.add(new VideoCodecInfo("AV1", new HashMap<>()));
            }
            int payloadType = 97;
            for (VideoCodecInfo info : video) {
                codecs.add(new RtpCapabilities.CodecCapability(payloadType++, info.name, mediaType, 90000, null,
                        new HashMap<>(info.params)));
            }
        }
        return new RtpCapabilities(Collections.unmodifiableList(codecs));
    }

    public void dispose() {
        // A second call returns quietly in this stub. The library checks the factory first and
        // throws IllegalStateException when it was already disposed.
        if (disposed) return;
        disposed = true;
        signalingThread.shutdown();
        for (long handle : nativeHandles) {
            if (handle != 0L) JniCommon.nativeReleaseRef(handle);
        }
    }

    private void checkFactoryExists() {
        if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }
}
