package app.playback

import java.io.IOException

/** Per-track sample queues read through TypedHolder's SampleStream role; [error] is rethrown by maybeThrowError. */
class ChannelHolder(@JvmField val entries: Array<ChannelEntry>) {
    @JvmField
    var released: Boolean = false

    @JvmField
    var error: IOException? = null
}
