package app.playback

import androidx.media3.exoplayer.source.SampleQueue

/** One track of a [ChannelHolder]: its sample queue and whether loading has finished. */
class ChannelEntry(@JvmField val sampleQueue: SampleQueue) {
    @JvmField
    var loadingFinished: Boolean = false
}
