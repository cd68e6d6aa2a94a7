package app.call

/**
 * The theme colour last seen on a host view and the listeners told about changes to it;
 * ThemeColorView kind 0 updates it on configuration changes.
 */
class Logger2 {
    var themeColor: Int = 0

    val listeners = ArrayList<CallError>()
}
