package app.util

/** State assertions of builders that may be used only until they are sealed. */
object StateChecks {
    @JvmStatic
    fun checkState(expression: Boolean) {
        if (!expression) throw IllegalStateException()
    }
}
