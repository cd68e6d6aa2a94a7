package app.rtc3

/** Who manages the audio session: the RTC SDK itself, or the app around it. */
enum class AudioManagementMode {
    SDK_MANAGED,
    APP_MANAGED,
}
