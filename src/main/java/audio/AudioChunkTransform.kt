/*
 * Converts one chunk of 16-bit PCM into outBuffer and returns it as a byte window tagged with
 * chunkIndex and timeUs. The input is first trimmed so the estimated output fits outBuffer's free
 * space. It is then stretched to ceil(samples × timeStretch) samples by inserting noise frames,
 * dropping the tail or copying. Next it is remixed by config.remixer into a pooled buffer. Finally
 * it is resampled from rawFormat's rate to inputFormat's rate by repeating or skipping evenly
 * spread frames.
 */
package audio

import android.media.MediaFormat

import pipeline.LeaveTask
import state.OkState
import stretch.NoiseGenerator

import java.nio.ByteBuffer
import java.nio.ShortBuffer

import kotlin.math.ceil
import kotlin.math.floor

/**
 * Each call writes into the shared outBuffer and reuses outBytes, so one instance serves one chunk
 * at a time.
 */
class AudioChunkTransform(
    val outBuffer: ShortBuffer,
    val config: AudioConfig,
    val outBytes: ByteBuffer,
    val chunkIndex: Int,
) : (ShortBuffer, Long, Double) -> OkState<LeaveTask> {
    @Suppress("LongMethod")
    override fun invoke(inBuffer: ShortBuffer, timeUs: Long, timeStretch: Double): OkState<LeaveTask> {
        val remaining = outBuffer.remaining()
        var inputSize = inBuffer.remaining()
        // Estimates the output size. For example, 1000 samples at stretch 1.0 with a frame count
        // kept at 1000 by the remixer, a raw rate of 48000 and an input rate of 44100 give
        // ceil(918.75) = 919.
        val intermediateSampleCount = ceil(inputSize * timeStretch).toInt()
        val intermediateFrameCount = config.remixer.remixedFrameCount(intermediateSampleCount)
        val nativeSampleCount = (intermediateFrameCount * config.inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE).toDouble() /
                config.rawFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE))
        val nativeFrameCount = ceil(nativeSampleCount)
        if (nativeFrameCount > remaining) {
            // Scales the input down by the same ratio, so with 500 free and the 919 from that
            // example, the input becomes floor(500 / 0.919) = 544.
            inputSize = floor(remaining / (nativeFrameCount / inputSize)).toInt()
        }
        // Samples past this new limit are left unread by this call.
        inBuffer.limit(inBuffer.position() + inputSize)
        val stretchedFrameCount = ceil(inputSize * timeStretch).toInt()
        val stretchedSampleCount = stretchedFrameCount
        // The branches below compare the input with this pooled buffer's remaining space to pick
        // insert, cut or copy.
        val stretchedTmp = config.pool.getCachedShortBuffer(stretchedSampleCount, "stretch")
        val channels = config.rawFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        if (inBuffer.remaining() < stretchedTmp.remaining()) {
            if (inBuffer.remaining() >= stretchedTmp.remaining()) {
                throw IllegalArgumentException("Illegal use of AudioStretcher.INSERT")
            } else if (channels != 1 && channels != 2) {
                throw IllegalArgumentException("Illegal use of AudioStretcher.INSERT. Channels:$channels")
            } else {
                // Both ratios start at 1.0. Whichever side has the larger fraction still left
                // supplies the next frame, and the loop ends as soon as either count reaches zero.
                val inputFrameCount = inBuffer.remaining() / channels
                val insertedFrameCount = floor(
                    (stretchedTmp.remaining() - inBuffer.remaining()).toDouble() / channels
                ).toInt()
                val leftIn = inputFrameCount.toFloat()
                val leftOut = insertedFrameCount.toFloat()
                var leftRatio = leftIn / inputFrameCount
                var rightRatio = leftOut / insertedFrameCount
                var indexIn = inputFrameCount
                var indexOut = insertedFrameCount
                // Interleave input frames with random noise frames
                while (indexIn > 0 && indexOut > 0) {
                    if (leftRatio >= rightRatio) {
                        stretchedTmp.put(inBuffer.get())
                        if (channels == 2) {
                            stretchedTmp.put(inBuffer.get())
                        }
                        leftRatio = (--indexIn) / inputFrameCount.toFloat()
                    } else {
                        val rand = NoiseGenerator.random
                        // Inserted samples are small values in 0..299, a quiet fill well below the
                        // 16-bit range.
                        stretchedTmp.put(rand.nextInt(300).toShort())
                        if (channels == 2) {
                            stretchedTmp.put(rand.nextInt(300).toShort())
                        }
                        rightRatio = (--indexOut) / insertedFrameCount.toFloat()
                    }
                }
            }
        } else if (inBuffer.remaining() > stretchedTmp.remaining()) {
            if (inBuffer.remaining() >= stretchedTmp.remaining()) {
                // With 1000 input samples and room for 900, the first 900 are copied. The position
                // then jumps to the restored limit, so the last 100 count as consumed but are
                // dropped.
                val discardCount = inBuffer.remaining() - stretchedTmp.remaining()
                inBuffer.limit(inBuffer.limit() - discardCount)
                stretchedTmp.put(inBuffer)
                inBuffer.limit(inBuffer.limit() + discardCount)
                inBuffer.position(inBuffer.limit())
            } else {
                throw IllegalArgumentException("Illegal use of CutAudioStretcher")
            }
        } else if (inBuffer.remaining() > stretchedTmp.remaining()) {
            throw IllegalArgumentException("Illegal use of PassThroughAudioStretcher")
        } else {
            stretchedTmp.put(inBuffer)
        }
        // Flipped so remix reads from position 0 up to what was written.
        stretchedTmp.flip()
        val remixedFrameCount = config.remixer.remixedFrameCount(stretchedFrameCount)
        val remixedSampleCount = remixedFrameCount
        val inBuffer2 = config.pool.getCachedShortBuffer(remixedSampleCount, "remix")
        config.remixer.remix(stretchedTmp, inBuffer2)
        inBuffer2.flip()
        val outputRate = config.rawFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val inputRate = config.inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        // Despite its name, this holds the channel count and is used as the samples per frame in
        // both resamplers.
        val frameCount = config.inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        if (outputRate < inputRate) {
            if (outputRate > inputRate) {
                throw IllegalArgumentException("Illegal use of UpsampleAudioResampler")
            } else if (frameCount != 1 && frameCount != 2) {
                throw IllegalArgumentException("Illegal use of UpsampleAudioResampler. Channels:$frameCount")
            } else {
                val inputFrames = inBuffer2.remaining() / frameCount
                // Counts only the extra frames. With a raw rate of 44100, an input rate of 48000
                // and 441 frames, this is ceil(480) − 441 = 39 repeats.
                val outputFrames = (ceil(inputRate.toDouble() / outputRate * inputFrames) - inputFrames).toInt()
                val leftIn = inputFrames.toFloat()
                val leftOut = outputFrames.toFloat()
                var leftRatio = leftIn / inputFrames
                var rightRatio = leftOut / outputFrames
                var indexIn = inputFrames
                var indexOut = outputFrames
                // Copy input frames, repeating the previous frame where extra frames are needed
                while (indexIn > 0 && indexOut > 0) {
                    if (leftRatio >= rightRatio) {
                        outBuffer.put(inBuffer2.get())
                        if (frameCount == 2) {
                            outBuffer.put(inBuffer2.get())
                        }
                        leftRatio = (--indexIn) / inputFrames.toFloat()
                    } else {
                        // Reads the sample one frame back, so for stereo the second put copies the
                        // matching right channel. The first pass always copies a real frame,
                        // because both ratios start at 1.0, so a previous frame always exists.
                        outBuffer.put(outBuffer.get(outBuffer.position() - frameCount))
                        if (frameCount == 2) {
                            outBuffer.put(outBuffer.get(outBuffer.position() - frameCount))
                        }
                        rightRatio = (--indexOut) / outputFrames.toFloat()
                    }
                }
            }
        } else if (outputRate > inputRate) {
            if (outputRate < inputRate) {
                throw IllegalArgumentException("Illegal use of DownsampleAudioResampler")
            } else if (frameCount != 1 && frameCount != 2) {
                throw IllegalArgumentException("Illegal use of DownsampleAudioResampler. Channels:$frameCount")
            } else {
                val inputFrames = inBuffer2.remaining() / frameCount
                // With a raw rate of 48000, an input rate of 44100 and 480 frames, 441 frames are
                // kept and 39 are skipped.
                val outputFrames = ceil(inputRate.toDouble() / outputRate * inputFrames).toInt()
                val discardedFrames = inputFrames - outputFrames
                val leftOut = outputFrames.toFloat()
                val leftDiscard = discardedFrames.toFloat()
                var leftRatio = leftOut / outputFrames
                var rightRatio = leftDiscard / discardedFrames
                var indexOut = outputFrames
                var indexDiscard = discardedFrames
                // Copy input frames, skipping evenly spread frames to drop
                while (indexOut > 0 && indexDiscard > 0) {
                    if (leftRatio >= rightRatio) {
                        outBuffer.put(inBuffer2.get())
                        if (frameCount == 2) {
                            outBuffer.put(inBuffer2.get())
                        }
                        leftRatio = (--indexOut) / outputFrames.toFloat()
                    } else {
                        // A skipped frame is passed over by moving the read position, without
                        // writing anything.
                        inBuffer2.position(inBuffer2.position() + frameCount)
                        rightRatio = (--indexDiscard) / discardedFrames.toFloat()
                    }
                }
            }
        } else if (outputRate != inputRate) {
            throw IllegalArgumentException("Illegal use of PassThroughAudioResampler")
        } else {
            outBuffer.put(inBuffer2)
        }
        // After the flip, outBuffer's limit marks the samples written and its position returns to
        // 0.
        outBuffer.flip()
        val bytesBuffer = outBytes
        bytesBuffer.clear()
        // Two bytes per 16-bit sample
        bytesBuffer.limit(outBuffer.limit() * 2)
        // Only outBytes' position and limit are set here, and no bytes are copied into it. Since
        // outBuffer's position is 0 after the flip, the byte window starts at 0.
        bytesBuffer.position(outBuffer.position() * 2)
        return OkState(
            LeaveTask(bytesBuffer, chunkIndex, timeUs),
        )
    }
}
