package debug

/** Whether the image compress code prints the stack trace of a failed compress. */
object DebugConfig {
    @JvmField
    var logEnabled = false
}
