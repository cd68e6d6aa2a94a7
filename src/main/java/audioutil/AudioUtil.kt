package audioutil

import androidx.media3.common.util.Util

/** Audio encoding and channel helpers, through media3's Util. */
object AudioUtil {
    /** The API level that brought [encoding] to AudioFormat. */
    @JvmStatic
    fun minApiForEncoding(encoding: Int): Int = Util.getApiLevelThatAudioFormatIntroducedAudioEncoding(encoding)

    /** The AudioTrack channel mask of [channelCount] channels; 0 when there is none. */
    @JvmStatic
    fun channelMaskFor(channelCount: Int): Int = Util.getAudioTrackChannelConfig(channelCount)
}
