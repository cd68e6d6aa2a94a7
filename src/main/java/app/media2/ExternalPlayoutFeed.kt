package app.media2

import app.audio2.AudioPlayer
import app.audio2.PcmWriteResult
import org.webrtc.SellyAudioMixer

/**
 * The mixer's external playout input as an AudioPlayer: the secondary track AudioSyncController
 * feeds when external audio is also played locally.
 */
class ExternalPlayoutFeed(private val mixer: SellyAudioMixer) : AudioPlayer {

    override fun getFrameCount(): Long = SellyAudioMixer.monotonicTimeUs()

    /** Starts a new playout generation and returns it. */
    override fun readPosition(update: Boolean): Long = mixer.resetExternalPlayout(update)

    override fun writeSamples(timestamp: Long, samples: ShortArray, sampleCount: Int, position: Long): PcmWriteResult =
        when (mixer.pushExternalPlayout(timestamp, samples, 0, sampleCount, position)) {
            SellyAudioMixer.ACCEPTED -> PcmWriteResult.ACCEPTED
            SellyAudioMixer.BUSY -> PcmWriteResult.BUSY
            SellyAudioMixer.INVALID_ARGUMENT -> PcmWriteResult.INVALID_ARGUMENT
            SellyAudioMixer.DISABLED -> PcmWriteResult.DISABLED
            SellyAudioMixer.STALE_GENERATION -> PcmWriteResult.STALE_GENERATION
            SellyAudioMixer.BUFFER_FULL -> PcmWriteResult.BUFFER_FULL
            SellyAudioMixer.STALE_TIMESTAMP -> PcmWriteResult.STALE_TIMESTAMP
            else -> PcmWriteResult.INTERNAL_ERROR
        }
}
