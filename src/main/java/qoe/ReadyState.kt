/*
 * Wraps a Flight as a FlightState whose equality, hash code and text form depend only on that
 * flight.
 */
package qoe

class ReadyState(
    val flight: Flight
) : FlightState() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReadyState) return false

        if (flight != other.flight) return false

        return true
    }

    override fun hashCode(): Int {
        return flight.hashCode()
    }

    override fun toString(): String {
        return "Ready(flight=$flight)"
    }
}
