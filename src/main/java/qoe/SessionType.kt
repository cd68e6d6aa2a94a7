package qoe

/** Category of a QoE session; RTC-only fields are kept for RTC_CALL sessions only. */
enum class SessionType {
    RTC_CALL,
}
