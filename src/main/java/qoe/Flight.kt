package qoe

/**
 * Pairs a PreparedQoeBatch with a numeric id.
 */
internal data class Flight(val id: Long, val prepared: PreparedQoeBatch)
