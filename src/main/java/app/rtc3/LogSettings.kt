package app.rtc3

/**
 * The SDK log settings: state is the minimum level a message needs to be written (1 verbose, 2
 * debug, 3 info, 4 warn, 5 error). It is 5, so only errors pass.
 */
object LogSettings {
    @JvmField
    @Volatile
    var state: Int = 5
}
