/*
 * Feeds 16-bit PCM held in a ring buffer to up to two AudioPlayer sinks, pacing the writes against
 * a clock. Samples go into pcmBuffer and frame details into the 512-slot frame tables, with
 * writtenFrames counting the frames. Each pump call applies any SourcePair posted in pendingUpdate
 * and sends each track the chunks that are due. It also pads finished streams with silence and
 * retires frames once every track has passed them. Per-track progress lives in BufferedSinkState,
 * while playedFrames and positionUs publish how far the slowest track has got.
 */
package app.audio2;

import app.channel2.ValueSupplier;

import app.media3.ReceiverDispatcher;

import kotlin.collections.ArraysKt;

import java.util.List;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class AudioSyncController {
    /**
     * End position, in samples, of the last frame retired; it stands in for the stream end when no
     * unretired frame is left.
     */
    public long lastTimestamp;
    /**
     * Version the frame tables were last synchronised to in pump; a mismatch with version makes
     * pump drop stale frames and restart the tracks.
     */
    public int lastSeenVersion;
    public final ValueSupplier clock;
    public final ReceiverDispatcher keyHandle;
    public BufferedSinkState primaryTrack;
    public BufferedSinkState secondaryTrack;
    /**
     * Ring of 24000 samples, which is 500 ms at the 48000 rate used in every time conversion here;
     * sample position p lives at index p % 24000.
     */
    public final short[] pcmBuffer;
    /**
     * The frame tables are rings of 512 slots indexed by frame % 512, so frames 512 apart share a
     * slot; frameStartUs holds a frame's first sample position in the same units as sentCount, and
     * frameSizes holds its length in samples.
     */
    public final long[] frameStartUs;
    public final int[] frameSizes;
    /**
     * Presentation time in microseconds of each frame's first sample; pump adds the in-frame
     * offset to it.
     */
    public final long[] frameDurations;
    /**
     * Marks frames whose start resets the track's write session, once per frame.
     */
    public final boolean[] frameSilent;
    /**
     * Version each frame was written under; frames that differ from lastSeenVersion are dropped or
     * skipped.
     */
    public final int[] frameVersions;
    /**
     * Frames with an index below this count are readable; pump snapshots it once per call.
     */
    public final AtomicLong writtenFrames;
    public final AtomicLong playedFrames;
    public final AtomicLong positionUs;
    public final AtomicInteger version;
    /**
     * Clock value of the last write, -1 until there is one; padding waits until this is at least
     * 20 ms old.
     */
    public final AtomicLong lastWriteUs;
    public final AtomicLong lastPlayUs;
    /**
     * Holds at most one pending SourcePair; pump takes it with getAndSet(null), so a newer set
     * replaces an unapplied one and each pair is applied once.
     */
    public final AtomicReference pendingUpdate;
    /**
     * Index of the oldest frame not yet retired; frames from here up to writtenFrames are live.
     */
    public long writeIndex;
    /**
     * Scratch space for one chunk of at most 480 samples copied out of the ring.
     */
    public final short[] outBuffer;
    /**
     * Never written, so it keeps Java's zero initialisation and supplies silence padding of at
     * most 959 samples.
     */
    public final short[] silenceBuffer;

    public AudioSyncController(ValueSupplier valueSupplier, ReceiverDispatcher receiverDispatcher) {
        this.clock = valueSupplier;
        this.keyHandle = receiverDispatcher;
        this.pcmBuffer = new short[24000];
        this.frameStartUs = new long[512];
        this.frameSizes = new int[512];
        this.frameDurations = new long[512];
        this.frameSilent = new boolean[512];
        this.frameVersions = new int[512];
        this.writtenFrames = new AtomicLong(0L);
        this.playedFrames = new AtomicLong(0L);
        this.positionUs = new AtomicLong(0L);
        this.version = new AtomicInteger(0);
        new AtomicBoolean(false);
        this.lastWriteUs = new AtomicLong(-1L);
        this.lastPlayUs = new AtomicLong(-1L);
        this.pendingUpdate = new AtomicReference<>(null);
        this.outBuffer = new short[960];
        this.silenceBuffer = new short[960];
    }

    /**
     * Starts a fresh write session: sentBytes takes sink.readPosition(true) and is passed to every
     * later writeSamples call, timeUs -1 drops the lower bound on the next presentation time, and
     * idle true blocks padding until a chunk is written.
     */
    public static void resetTrack(BufferedSinkState bufferedSinkState) {
        bufferedSinkState.sentBytes = bufferedSinkState.sink.readPosition(true);
        bufferedSinkState.timeUs = -1L;
        bufferedSinkState.sampleCount = 0L;
        bufferedSinkState.idle = true;
    }

    /**
     * Returns a frame's end position, start plus size; for example, start 96000 with size 960
     * gives 96960. The result is only meaningful while the frame's slot has not been reused.
     */
    public final long getFrameTime(long index) {
        int slot = (int) (index % 512);
        return this.frameStartUs[slot] + this.frameSizes[slot];
    }

    /**
     * Returns the same state if the sink is unchanged, and null if the sink is removed. Otherwise
     * it returns a new state positioned at the live point, so the new sink does not replay frames
     * the other track has already sent.
     */
    public final BufferedSinkState updateTrack(BufferedSinkState track, AudioPlayer newDelegate) {
        if ((track != null ? track.sink : null) == newDelegate) {
            return track;
        }
        if (track != null) {
            AudioPlayer audioPlayer = track.sink;
            if (audioPlayer != null) {
                // The replaced sink gets readPosition(false) before it is dropped.
                audioPlayer.readPosition(false);
            }
        }
        if (newDelegate == null) {
            return null;
        }
        BufferedSinkState bufferedSinkState = this.primaryTrack;
        if (bufferedSinkState == null) {
            bufferedSinkState = this.secondaryTrack;
        }
        long startTime;
        if (bufferedSinkState != null) {
            // pump updates the primary first, so a new secondary copies the already-updated
            // primary's position.
            startTime = bufferedSinkState.sentCount;
        } else {
            long written = this.writtenFrames.get();
            // With no unretired frame, the start falls back to lastTimestamp.
            startTime = written > this.writeIndex ? getFrameTime(written - 1L) : this.lastTimestamp;
        }
        BufferedSinkState bufferedSinkState2 = new BufferedSinkState(newDelegate);
        bufferedSinkState2.sentCount = startTime;
        bufferedSinkState2.lastIndex = -1L;
        resetTrack(bufferedSinkState2);
        return bufferedSinkState2;
    }

    /**
     * Returns true while any track is behind endTime or not yet idle, so a caller can keep pumping
     * until it returns false.
     */
    public final boolean pump() {
        // The clock is read once, so every deadline in this pass uses the same time.
        long nowUs = ((Number) this.clock.invoke()).longValue();
        SourcePair sourcePair = (SourcePair) this.pendingUpdate.getAndSet(null);
        if (sourcePair != null) {
            AudioPlayer audioPlayer = sourcePair.primary;
            AudioPlayer audioPlayer2 = sourcePair.secondary;
            this.primaryTrack = updateTrack(this.primaryTrack, audioPlayer);
            this.secondaryTrack = updateTrack(this.secondaryTrack, audioPlayer2);
        }
        int currentVersion = this.version.get();
        long written = this.writtenFrames.get();
        long endTime;
        // endTime is the end of the newest written frame, the point a track must reach to count as
        // caught up.
        if (written > this.writeIndex) {
            endTime = getFrameTime(written - 1L);
        } else {
            endTime = this.lastTimestamp;
        }
        // On a version change, old-version frames at the front are retired and every track
        // restarts at the first current frame with a fresh session.
        if (currentVersion != this.lastSeenVersion) {
            this.lastSeenVersion = currentVersion;
            // Drop frames that belong to an older version
            while (this.writeIndex < written && this.frameVersions[(int) (this.writeIndex % 512)] != currentVersion) {
                this.lastTimestamp = getFrameTime(this.writeIndex);
                this.writeIndex += 1L;
            }
            long restartTime;
            if (this.writeIndex < written) {
                restartTime = this.frameStartUs[(int) (this.writeIndex % 512)];
            } else {
                restartTime = endTime;
            }
            for (BufferedSinkState track : ArraysKt.filterNotNull(new BufferedSinkState[]{this.primaryTrack, this.secondaryTrack})) {
                track.sentCount = restartTime;
                track.lastIndex = -1L;
                resetTrack(track);
            }
            this.playedFrames.set(this.writeIndex);
            this.positionUs.set(restartTime);
        }
        Iterator<BufferedSinkState> iterator = ArraysKt.filterNotNull(new BufferedSinkState[]{this.primaryTrack, this.secondaryTrack}).iterator();
        while (iterator.hasNext()) {
            BufferedSinkState track = (BufferedSinkState) iterator.next();
            long sent = track.sentCount;
            // Find the first frame that ends after what was already sent
            long frame = this.writeIndex;
            while (true) {
                if (frame >= written) {
                    // -1 means the track has already passed every written frame.
                    frame = -1L;
                    break;
                }
                // A frame still has unsent samples while sent is below its end; for example, sent
                // 1000 against a frame spanning 960 to 1920 stops the search here.
                if (sent < getFrameTime(frame)) {
                    break;
                }
                frame += 1L;
            }
            // Allows one reset-and-retry per track per pass when the sink returns ordinal 4.
            boolean retried = false;
            while (true) {
                long position = track.sentCount;
                // Each iteration handles at most one chunk. The loop ends when the track reaches
                // endTime, runs out of frames, is not yet due, or the sink refuses.
                if (position < endTime && frame >= 0L) {
                    int slot = (int) (frame % 512);
                    long frameStart = this.frameStartUs[slot];
                    long frameEnd = frameStart + this.frameSizes[slot];
                    // Old-version frames that survived the front drop are skipped whole without
                    // being sent.
                    if (this.frameVersions[slot] != this.lastSeenVersion) {
                        track.sentCount = frameEnd;
                        frame += 1L;
                        if (frame >= written) {
                            frame = -1L;
                        }
                        continue;
                    }
                    long offset = position - frameStart;
                    // At the exact start of a silent frame the session resets, and lastIndex stops
                    // a second pass over the same frame from resetting again.
                    if (offset == 0L && this.frameSilent[slot]) {
                        if (track.lastIndex != frame) {
                            track.lastIndex = frame;
                            resetTrack(track);
                        }
                    }
                    // Offset samples become microseconds at 48 kHz: 480 samples into a frame whose
                    // frameDurations is 2000000 gives 2010000. The result is never earlier than
                    // the end of the previous chunk.
                    long presentationUs = offset * 1000000L / 48000 + this.frameDurations[slot];
                    if (track.timeUs >= 0L) {
                        presentationUs = Math.max(presentationUs, track.timeUs);
                    }
                    // Chunks hold at most 480 samples (10 ms) and never cross a frame end.
                    int count = (int) Math.min(480L, frameEnd - track.sentCount);
                    long chunkEndUs = (long) count * 1000000L / 48000 + presentationUs;
                    // A chunk ending more than 200 ms before now is dropped without being written,
                    // but the position still advances.
                    if (chunkEndUs < nowUs - 200000L) {
                        // Too late to play: skip the chunk
                        track.sentCount += count;
                        if (track.sentCount >= frameEnd) {
                            frame += 1L;
                            if (frame >= written) {
                                frame = -1L;
                            }
                        }
                        continue;
                    }
                    // Only chunks due within 20 ms are written; a later chunk ends this pass for
                    // the track.
                    if (presentationUs <= nowUs + 20000L) {
                        // Copy the chunk out of the ring buffer
                        long readPosition = track.sentCount;
                        int remaining = count;
                        int copied = 0;
                        // The copy wraps at the ring end: from position 23800, 480 samples come as
                        // 200 from index 23800 and 280 from index 0.
                        while (remaining > 0) {
                            int ringOffset = (int) (readPosition % 24000);
                            int length = Math.min(remaining, 24000 - ringOffset);
                            System.arraycopy(this.pcmBuffer, ringOffset, this.outBuffer, copied, length);
                            remaining -= length;
                            copied += length;
                            readPosition += length;
                        }
                        // Ordinal 0 is success. Ordinals 1 and 5 stop this track until the next
                        // pass without moving its position. Ordinal 4 resets the session and
                        // retries the same chunk once. Any other ordinal drops the chunk.
                        int result = track.sink.writeSamples(track.sentBytes, this.outBuffer, count, presentationUs).ordinal();
                        if (result != 0) {
                            if (result == 1) {
                                break;
                            }
                            if (result == 4) {
                                if (retried) {
                                    break;
                                }
                                resetTrack(track);
                                retried = true;
                                continue;
                            }
                            if (result == 5) {
                                break;
                            }
                            track.sentCount += count;
                        } else {
                            track.sentCount += count;
                            // timeUs becomes the chunk end, so the next chunk cannot be timed
                            // earlier.
                            track.timeUs = chunkEndUs;
                            track.sampleCount += count;
                            track.idle = false;
                            // lastPlayUs reflects writes to the primary track only.
                            if (track == this.primaryTrack) {
                                this.lastPlayUs.set(nowUs);
                            }
                        }
                        if (track.sentCount >= frameEnd) {
                            frame += 1L;
                            if (frame >= written) {
                                frame = -1L;
                            }
                        }
                        continue;
                    }
                }
                // Pad the end of the stream with silence up to a whole chunk
                if (!track.idle && track.sentCount >= endTime && track.timeUs >= 0L) {
                    long lastWrite = this.lastWriteUs.get();
                    if (lastWrite >= 0L && nowUs - lastWrite >= 20000L) {
                        long samples = track.sampleCount;
                        int padding;
                        // Padding brings the session to at least 960 samples and a multiple of
                        // 480: 300 samples get 660, 1000 get 440, and 1440 get none.
                        if (1L <= samples && samples < 960L) {
                            padding = 960 - (int) samples;
                        } else {
                            long rest = samples % 480;
                            if (rest != 0L) {
                                padding = 480 - (int) rest;
                            } else {
                                padding = 0;
                            }
                        }
                        // With nothing to pad, the track is just marked idle.
                        if (padding == 0) {
                            track.idle = true;
                        } else {
                            long timeUs = track.timeUs;
                            // Silence is written at the track's end time only once that time is
                            // within 20 ms; otherwise a later pass tries again.
                            if (timeUs <= nowUs + 20000L) {
                                PcmWriteResult pcmWriteResult = track.sink.writeSamples(track.sentBytes, this.silenceBuffer, padding, timeUs);
                                int result = pcmWriteResult.ordinal();
                                if (result != 0) {
                                    // Ordinals 1 and 5 leave the track non-idle so padding is
                                    // retried; other failures give up on it.
                                    if (result != 1 && result != 5) {
                                        track.idle = true;
                                    }
                                } else {
                                    long paddingSamples = padding;
                                    // timeUs moves past the silence; for example, 660 samples add
                                    // 13750 µs.
                                    track.timeUs = 1000000L * paddingSamples / 48000 + track.timeUs;
                                    track.sampleCount += paddingSamples;
                                    track.idle = true;
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
        Iterator<BufferedSinkState> tracks = ArraysKt.filterNotNull(new BufferedSinkState[]{this.primaryTrack, this.secondaryTrack}).iterator();
        // The slowest track limits how far frames may be retired; with no tracks, everything up to
        // endTime counts as consumed.
        Long minSent;
        if (tracks.hasNext()) {
            minSent = ((BufferedSinkState) tracks.next()).sentCount;
            while (tracks.hasNext()) {
                Long candidate = ((BufferedSinkState) tracks.next()).sentCount;
                if (minSent.compareTo(candidate) > 0) {
                    minSent = candidate;
                }
            }
        } else {
            minSent = null;
        }
        long consumed = minSent != null ? minSent.longValue() : endTime;
        // A frame is retired only when its end is at or before the consumed position, so a partly
        // sent frame stays live.
        while (this.writeIndex < written && getFrameTime(this.writeIndex) <= consumed) {
            this.lastTimestamp = getFrameTime(this.writeIndex);
            this.writeIndex += 1L;
        }
        this.playedFrames.set(this.writeIndex);
        // positionUs is the start of the oldest live frame, or lastTimestamp when no frame is
        // live.
        this.positionUs.set(this.writeIndex < written ? this.frameStartUs[(int) (this.writeIndex % 512)] : this.lastTimestamp);
        List<BufferedSinkState> arrayListI = ArraysKt.filterNotNull(new BufferedSinkState[]{this.primaryTrack, this.secondaryTrack});
        if (!arrayListI.isEmpty()) {
            for (BufferedSinkState bufferedSinkState6 : arrayListI) {
                // A track counts as finished only if it is caught up and idle; any other track
                // makes pump return true.
                if (bufferedSinkState6.sentCount >= endTime && bufferedSinkState6.idle) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }
}
