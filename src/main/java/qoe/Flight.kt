package qoe

/**
 * Pairs a prepared batch (QoeSession) with a numeric id.
 */
internal data class Flight(val id: Long, val prepared: QoeSession)
