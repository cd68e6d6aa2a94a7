/*
 * Owns a native audio mixer handle and guards it with a read-write lock. Configuration, push, poll
 * and reset calls hold the read lock while they use the handle; close and
 * createPeerConnectionFactory hold the write lock, so the handle is never freed during a native
 * call. The push, poll and capture-origin paths use tryLock and report BUSY, 0 or nothing instead
 * of waiting. After close the handle is zero and each method returns a neutral value. The private
 * sub-handle builders accept calls only from a thread holding the write lock.
 */
package org.webrtc;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class SellyAudioMixer implements AutoCloseable {
    public static final int EXTERNAL_PCM = 0;
    public static final int LOCAL_SEND_PCM = 1;
    public static final int BGM = 2;
    public static final int DISABLED = 3;
    public static final int MIC_PRE_MUTE = 0;
    public static final int SCREEN_AUDIO = 1;
    public static final int BUSY = 1;
    public static final int ACCEPTED = 0;
    public static final int INVALID_ARGUMENT = 2;
    public static final int STALE_GENERATION = 4;
    public static final int BUFFER_FULL = 5;
    public static final int STALE_TIMESTAMP = 6;
    /**
     * Also sizes the array that LocalPlayoutState reads, whose indices run from 0 to 8.
     */
    public static final int OBSERVATION_METADATA_SIZE = 9;
    /**
     * Evaluates to 960 (480 × 2). Pushes reject a larger samplesPerChannel, and polls need a pcm
     * array at least this long.
     */
    public static final int OBSERVATION_MAX_SAMPLES = 48_000 / 100 * 2;
    /**
     * The native side must report exactly this value, or the constructor refuses to build a mixer.
     */
    private static final int BRIDGE_VERSION = 2;

    /**
     * The read lock covers any use of the handle; the write lock covers freeing it or building the
     * factory. Several readers can hold it at once.
     */
    private final ReentrantReadWriteLock lifecycle = new ReentrantReadWriteLock();
    private final Lock shared = lifecycle.readLock();
    private final Lock exclusive = lifecycle.writeLock();
    /**
     * Serializes observation configuration with its flag update, since the read lock alone would
     * let two callers interleave them.
     */
    private final Object observationControl = new Object();
    private long handle;
    /**
     * Set once and never cleared, so each mixer builds at most one factory.
     */
    private boolean factoryCreated;
    /**
     * Volatile because recordCaptureOrigin reads it before taking any lock, as a cheap filter.
     */
    private volatile boolean microphoneObservation;

    public SellyAudioMixer() {
        // Checked before nativeCreate, so a mismatched native library never allocates native
        // state.
        if (getBridgeVersion() != BRIDGE_VERSION) {
            throw new IllegalStateException("Java/native mixer bridge mismatch");
        }
        handle = nativeCreate();
    }

    private static native int nativeGetVersion();

    private static native long nativeCreate();

    private static native boolean nativeConfigure(
            long handle,
            boolean enabled,
            float systemGain,
            float musicGain,
            float screenGain);

    private static native long nativeCreateProcessing(long handle);

    private static native int nativePush(
            long handle,
            int source,
            long generation,
            short[] samples,
            int offset,
            int channels,
            long captureNs);

    private static native long nativeResetSource(long handle, int source, boolean peerClock);

    private static native int nativeGetObservationVersion();

    private static native boolean nativeConfigureObservation(
            long handle,
            boolean enabled,
            boolean microphoneInput);

    private static native int nativeGetLocalPlayoutVersion();

    private static native int nativeGetLocalPlayoutClockVersion();

    private static native int nativeGetMusicVersion();

    private static native int nativeGetExternalPlayoutVersion();

    private static native long nativeCreateLocalPlayoutMixer(long handle);

    private static native boolean nativeConfigureLocalPlayoutGain(long handle, float gain);

    private static native boolean nativeConfigureLocalPlayoutOutputGain(long handle, float gain);

    private static native boolean nativeConfigureMusicGain(long handle, float gain);

    private static native boolean nativeConfigureExternalPlayoutGain(long handle, float gain);

    private static native long nativeResetLocalPlayout(long handle, boolean enabled);

    private static native long nativeResetExternalPlayout(long handle, boolean enabled);

    private static native void nativeGetLocalPlayoutState(long handle, long[] state);

    private static native int nativePushLocalPlayout(
            long handle,
            long generation,
            short[] samples,
            int offset,
            int channels,
            long playoutGeneration);

    private static native int nativePushExternalPlayout(
            long handle,
            long generation,
            short[] samples,
            int offset,
            int channels,
            long playoutGeneration);

    private static native long nativeNowUs();

    private static native int nativePollObservation(
            long handle,
            int point,
            short[] output,
            long[] metadata);

    private static native void nativeRecordCaptureOrigin(
            long handle,
            long captureMs,
            boolean microphoneInput);

    private static native void nativeClose(long handle);

    public static int getBridgeVersion() {
        // Any value other than 2 maps to 0. Unlike the optional-feature probes below, an
        // UnsatisfiedLinkError is not caught here and reaches the caller.
        return nativeGetVersion() == BRIDGE_VERSION ? BRIDGE_VERSION : 0;
    }

    public static int getObservationBridgeVersion() {
        try {
            // Returns 0 when the native symbol is missing, so callers can probe for the feature
            // without a crash.
            return nativeGetObservationVersion() == 1 ? 1 : 0;
        } catch (UnsatisfiedLinkError ignored) {
            return 0;
        }
    }

    public static int getLocalPlayoutBridgeVersion() {
        try {
            return nativeGetLocalPlayoutVersion() == 1 ? 1 : 0;
        } catch (UnsatisfiedLinkError ignored) {
            return 0;
        }
    }

    public static int getLocalPlayoutClockBridgeVersion() {
        try {
            return nativeGetLocalPlayoutClockVersion() == 1 ? 1 : 0;
        } catch (UnsatisfiedLinkError ignored) {
            return 0;
        }
    }

    public static int getMusicBridgeVersion() {
        try {
            return nativeGetMusicVersion() == 1 ? 1 : 0;
        } catch (UnsatisfiedLinkError ignored) {
            return 0;
        }
    }

    public static int getExternalPlayoutBridgeVersion() {
        try {
            return nativeGetExternalPlayoutVersion() == 1 ? 1 : 0;
        } catch (UnsatisfiedLinkError ignored) {
            return 0;
        }
    }

    public static long monotonicTimeUs() {
        return nativeNowUs();
    }

    /**
     * Lets other classes obtain native sub-handles; the private instance methods below decide
     * whether the call is allowed.
     */
    public static long createProcessingHandle(SellyAudioMixer mixer) {
        return mixer.processingHandle();
    }

    public static long createLocalPlayoutMixerHandle(SellyAudioMixer mixer) {
        return mixer.localPlayoutMixerHandle();
    }

    private long processingHandle() {
        // Only close and createPeerConnectionFactory take the write lock, so these builders work
        // only on a thread inside one of them while the handle is still live.
        if (!lifecycle.isWriteLockedByCurrentThread() || handle == 0) {
            throw new IllegalStateException("Builder cannot be reused outside mixer creation");
        }
        return nativeCreateProcessing(handle);
    }

    private long localPlayoutMixerHandle() {
        if (!lifecycle.isWriteLockedByCurrentThread() || handle == 0) {
            throw new IllegalStateException("Builder cannot be reused outside mixer creation");
        }
        return nativeCreateLocalPlayoutMixer(handle);
    }

    /**
     * Returns false if the mixer is closed or native rejects the settings; externalGain goes to
     * the native systemGain parameter. The read lock here blocks, unlike in the push paths.
     */
    public boolean configure(
            boolean enabled,
            float externalGain,
            float musicGain,
            float screenGain) {
        shared.lock();
        try {
            return handle != 0
                    && nativeConfigure(handle, enabled, externalGain, musicGain, screenGain);
        } finally {
            shared.unlock();
        }
    }

    public boolean configureLocalPlayoutGain(float gain) {
        shared.lock();
        try {
            return handle != 0 && nativeConfigureLocalPlayoutGain(handle, gain);
        } finally {
            shared.unlock();
        }
    }

    public boolean configureLocalPlayoutOutputGain(float gain) {
        shared.lock();
        try {
            return handle != 0 && nativeConfigureLocalPlayoutOutputGain(handle, gain);
        } finally {
            shared.unlock();
        }
    }

    public boolean configureMusicGain(float gain) {
        shared.lock();
        try {
            return handle != 0 && nativeConfigureMusicGain(handle, gain);
        } finally {
            shared.unlock();
        }
    }

    public boolean configureExternalPlayoutGain(float gain) {
        shared.lock();
        try {
            return handle != 0 && nativeConfigureExternalPlayoutGain(handle, gain);
        } finally {
            shared.unlock();
        }
    }

    public long resetLocalPlayout(boolean peerClock) {
        shared.lock();
        try {
            // Returns 0 when closed, and otherwise whatever the native reset returns.
            return handle == 0 ? 0 : nativeResetLocalPlayout(handle, peerClock);
        } finally {
            shared.unlock();
        }
    }

    public long resetExternalPlayout(boolean peerClock) {
        shared.lock();
        try {
            return handle == 0 ? 0 : nativeResetExternalPlayout(handle, peerClock);
        } finally {
            shared.unlock();
        }
    }

    public LocalPlayoutState getLocalPlayoutState() {
        shared.lock();
        try {
            // The zero-filled array means a closed mixer yields a state with every flag false and
            // every id 0, never null.
            long[] state = new long[OBSERVATION_METADATA_SIZE];
            if (handle != 0) {
                nativeGetLocalPlayoutState(handle, state);
            }
            return new LocalPlayoutState(state);
        } finally {
            shared.unlock();
        }
    }

    public int pushLocalPlayout(
            long playoutGeneration,
            short[] pcm,
            int offset,
            int samplesPerChannel,
            long captureNs) {
        // Writing the bound as offset > pcm.length - samplesPerChannel avoids int overflow from
        // adding. With a 960-sample array and 480 samples, offsets 0 to 480 pass and 481 fails.
        if (pcm == null || offset < 0 || samplesPerChannel < 1
                || samplesPerChannel > OBSERVATION_MAX_SAMPLES
                || offset > pcm.length - samplesPerChannel) {
            return INVALID_ARGUMENT;
        }
        // Audio threads never wait here: while close or factory creation holds the write lock,
        // this returns BUSY at once.
        if (!shared.tryLock()) return BUSY;
        try {
            // DISABLED signals a closed mixer; any other code comes from native.
            return handle == 0
                    ? DISABLED
                    : nativePushLocalPlayout(
                            handle,
                            playoutGeneration,
                            pcm,
                            offset,
                            samplesPerChannel,
                            captureNs);
        } finally {
            shared.unlock();
        }
    }

    /**
     * Same validation, locking and closed-state result as pushLocalPlayout, sent to the external
     * playout path.
     */
    public int pushExternalPlayout(
            long playoutGeneration,
            short[] pcm,
            int offset,
            int samplesPerChannel,
            long captureNs) {
        if (pcm == null || offset < 0 || samplesPerChannel < 1
                || samplesPerChannel > OBSERVATION_MAX_SAMPLES
                || offset > pcm.length - samplesPerChannel) {
            return INVALID_ARGUMENT;
        }
        if (!shared.tryLock()) return BUSY;
        try {
            return handle == 0
                    ? DISABLED
                    : nativePushExternalPlayout(
                            handle,
                            playoutGeneration,
                            pcm,
                            offset,
                            samplesPerChannel,
                            captureNs);
        } finally {
            shared.unlock();
        }
    }

    /**
     * Same validation and non-blocking lock as the playout pushes; source is passed to native
     * unchanged.
     */
    public int push(
            int source,
            long generation,
            short[] pcm,
            int offset,
            int samplesPerChannel,
            long captureNs) {
        if (pcm == null || offset < 0 || samplesPerChannel < 1
                || samplesPerChannel > OBSERVATION_MAX_SAMPLES
                || offset > pcm.length - samplesPerChannel) {
            return INVALID_ARGUMENT;
        }
        if (!shared.tryLock()) return BUSY;
        try {
            return handle == 0
                    ? DISABLED
                    : nativePush(
                            handle,
                            source,
                            generation,
                            pcm,
                            offset,
                            samplesPerChannel,
                            captureNs);
        } finally {
            shared.unlock();
        }
    }

    /**
     * Blocks for the read lock and returns 0 when closed.
     */
    public long resetSource(int source, boolean peerClock) {
        shared.lock();
        try {
            return handle == 0 ? 0 : nativeResetSource(handle, source, peerClock);
        } finally {
            shared.unlock();
        }
    }

    public boolean setPcmObservationEnabled(boolean enabled, boolean microphoneInput) {
        shared.lock();
        try {
            synchronized (observationControl) {
                boolean ready = handle != 0
                        && nativeConfigureObservation(handle, enabled, microphoneInput);
                // The flag is true only when native accepted an enable request, whatever
                // microphoneInput was. A failed, disabling or closed call clears it, which stops
                // recordCaptureOrigin from forwarding.
                microphoneObservation = ready && enabled;
                return ready;
            }
        } finally {
            shared.unlock();
        }
    }

    public int pollPcmObservation(int point, short[] pcm, long[] metadata) {
        // Bad arguments throw here rather than returning a code as the push methods do. point must
        // be MIC_PRE_MUTE or SCREEN_AUDIO, pcm must hold 960 samples and metadata 9 entries.
        if (point < MIC_PRE_MUTE || point > SCREEN_AUDIO || pcm == null
                || pcm.length < OBSERVATION_MAX_SAMPLES || metadata == null
                || metadata.length < OBSERVATION_METADATA_SIZE) {
            throw new IllegalArgumentException("Invalid point or output arrays");
        }
        // Returns 0 when busy or closed, so a 0 result does not tell those cases apart from a
        // native 0.
        if (!shared.tryLock()) return 0;
        try {
            return handle == 0 ? 0 : nativePollObservation(handle, point, pcm, metadata);
        } finally {
            shared.unlock();
        }
    }

    public void recordCaptureOrigin(long captureTimeNs, boolean afterMute) {
        // Drops the record silently when observation is off, the time is negative, or the lock is
        // busy.
        if (!microphoneObservation || captureTimeNs < 0 || !shared.tryLock()) return;
        try {
            if (handle != 0) {
                // Integer division truncates to whole milliseconds: 1_999_999 ns becomes 1 ms.
                // afterMute is passed as the native microphoneInput argument.
                nativeRecordCaptureOrigin(handle, captureTimeNs / 1_000_000L, afterMute);
            }
        } finally {
            shared.unlock();
        }
    }

    @Override
    public void close() {
        // Waits until every read-lock holder has left, so no native call is using the handle when
        // it is freed; a second close does nothing.
        exclusive.lock();
        try {
            if (handle != 0) {
                // Clearing the flag first makes recordCaptureOrigin return early, without touching
                // the lock, from then on.
                microphoneObservation = false;
                nativeClose(handle);
                handle = 0;
            }
        } finally {
            exclusive.unlock();
        }
    }

    /**
     * Immutable snapshot decoded from the array filled by nativeGetLocalPlayoutState.
     */
    public static final class LocalPlayoutState {
        public final boolean attached;
        public final boolean requested;
        public final boolean externalRequested;
        public final boolean musicRequested;
        public final boolean playoutAllowed;
        public final boolean deviceStarted;
        public final int error;
        public final long requestId;
        public final long appliedRequestId;

        private LocalPlayoutState(long[] state) {
            // Array order differs from field order: index 2 is playoutAllowed, 7 is musicRequested
            // and 8 is externalRequested. Nonzero means true, and error keeps only the low 32
            // bits.
            attached = state[0] != 0;
            requested = state[1] != 0;
            playoutAllowed = state[2] != 0;
            deviceStarted = state[3] != 0;
            error = (int) state[4];
            requestId = state[5];
            appliedRequestId = state[6];
            musicRequested = state[7] != 0;
            externalRequested = state[8] != 0;
        }
    }

    public PeerConnectionFactory createPeerConnectionFactory(
            PeerConnectionFactory.Builder builder) {
        // The write lock stays held through builder.createPeerConnectionFactory(), so the
        // sub-handle builders accept calls made on this thread during it. Meanwhile, handle calls
        // from other threads wait or get BUSY.
        exclusive.lock();
        try {
            if (handle == 0 || factoryCreated) {
                throw new IllegalStateException("Mixer already used/closed");
            }
            // Set before building, so the mixer counts as used even if building throws.
            factoryCreated = true;
            builder.setAudioFrameProcessorFactory(new PhaseKind(this, 0));
            // The mixer factory is installed only when the native local playout bridge reports
            // version 1.
            if (getLocalPlayoutBridgeVersion() == 1) {
                builder.setAudioMixerFactory(new PhaseKind(this, 1));
            }
            return builder.createPeerConnectionFactory();
        } finally {
            exclusive.unlock();
        }
    }
}
