package qoe

/** Where a QoE upload flight stands; a [Ready] flight holds the batch prepared for sending. */
sealed class FlightState
