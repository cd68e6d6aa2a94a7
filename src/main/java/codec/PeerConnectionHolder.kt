package codec

/** Four longs read in order from a Pigeon list (MediaUtils.toQuadLong). */
class PeerConnectionHolder(val first: Long, val second: Long, val third: Long, val fourth: Long)
