package debug

/** Where the app's plain debug lines go: standard output, which Android sends to logcat. */
object DebugOutput {
    @JvmStatic
    fun write(text: String) {
        println(text)
    }
}
