package startup

/** Process-wide flag: set once the startup hooks of MainActivity.onCreate have been installed. */
object PluginContextHolder {
    @JvmField
    @Volatile
    var initialized: Boolean = false
}
