package app.call.webrtc

import androidx.media3.exoplayer.source.ShuffleOrder

/** Stand-in: the move of playlist items [fromIndex, toIndex) to newFromIndex that media3's ExoPlayerImpl sends to its playback thread (private in the library). */
class MoveItemsMessage(
    @JvmField val fromIndex: Int,
    @JvmField val toIndex: Int,
    @JvmField val newFromIndex: Int,
    @JvmField val shuffleOrder: ShuffleOrder,
)
