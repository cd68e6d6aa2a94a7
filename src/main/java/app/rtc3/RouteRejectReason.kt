package app.rtc3

/** Why a requested audio route was not applied: no matching device, or the system refused it. */
enum class RouteRejectReason {
    DEVICE_UNAVAILABLE,
    SYSTEM_REJECTED,
}
