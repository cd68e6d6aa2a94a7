package qoe

/**
 * Pairs a prepared batch (QoeSession) with a numeric id.
 */
data class Flight(@JvmField val id: Long, @JvmField val prepared: QoeSession)
