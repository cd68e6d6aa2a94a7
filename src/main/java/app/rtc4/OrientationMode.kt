package app.rtc4

/** How the published video follows the device orientation; only the default is named by callers. */
enum class OrientationMode {
    /** The output follows the capture orientation. */
    ADAPTIVE,
}
