package qoe

/** State holding a flight that is ready. */
data class Ready(val flight: Flight) : FlightState()
