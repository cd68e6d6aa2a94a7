package dispatch

/**
 * Holds the process-wide handler for errors that no subscriber received (installed once by
 * MainActivity.onCreate).
 */
object DispatcherHolder {
    @JvmField
    @Volatile
    var dispatcher: xj.c_2? = null
}
