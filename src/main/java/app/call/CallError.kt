package app.call

/** Told when the host's background colour changes (ThemeColorView kind 0). */
interface CallError {
    fun onThemeColorChanged(color: Int)
}
