package app.call.webrtc

import androidx.media3.exoplayer.source.ShuffleOrder

/** Stand-in: the timeline media3's ExoPlayerImpl builds from its playlist (private in the library): its item holders and shuffle order. */
class PlaylistTimeline(@JvmField val holders: List<*>, @JvmField val shuffleOrder: ShuffleOrder)
