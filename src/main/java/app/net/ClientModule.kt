package app.net

/** The network client that the app's providers hand on; set by whoever configures it. */
object ClientModule {
    @JvmField
    @Volatile
    var client: Any? = null
}
