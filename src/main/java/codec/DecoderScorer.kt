package codec

/**
 * Scores one decoder candidate so a decoder list can be ordered; a higher score sorts first (the
 * role of media3's MediaCodecUtil.ScoreProvider, which media3 keeps private).
 */
interface DecoderScorer<T> {
    fun score(decoder: T): Int
}
