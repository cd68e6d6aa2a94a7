package app.util.coroutines

import render.SqlCallHandler

/**
 * The switch for audio route and device diagnostics (AudioRouteManager, AudioDeviceDispatcher; off by
 * default), and the deep equality and hash that the channel data classes compare their fields with.
 */
object AudioDebugConfig {
    @JvmField
    @Volatile
    var enabled: Boolean = false

    /**
     * Equality that compares arrays, lists and maps by content; the project's one deep equality,
     * [SqlCallHandler.deepEquals].
     */
    @JvmStatic
    fun deepEquals(a: Any?, b: Any?): Boolean = SqlCallHandler.deepEquals(a, b)

    /** Hash consistent with [deepEquals]: [SqlCallHandler.deepHashCode]. */
    @JvmStatic
    fun deepHash(value: Any?): Int = SqlCallHandler.deepHashCode(value)
}
