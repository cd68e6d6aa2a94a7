package app.util.coroutines

/**
 * The switch for audio route and device diagnostics (AudioRouteManager, AudioDeviceDispatcher; off by
 * default), and the deep equality and hash that the channel data classes compare their fields with.
 */
object AudioDebugConfig {
    @JvmField
    @Volatile
    var enabled: Boolean = false

    /**
     * Equality that compares arrays, lists and maps by content, element by element, and everything
     * else with equals.
     */
    @JvmStatic
    fun deepEquals(a: Any?, b: Any?): Boolean {
        if (a === b) return true
        if (a == null || b == null) return false
        if (a is ByteArray && b is ByteArray) return a.contentEquals(b)
        if (a is IntArray && b is IntArray) return a.contentEquals(b)
        if (a is LongArray && b is LongArray) return a.contentEquals(b)
        if (a is DoubleArray && b is DoubleArray) return a.contentEquals(b)
        if (a is Array<*> && b is Array<*>) {
            return a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
        }
        if (a is List<*> && b is List<*>) {
            return a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
        }
        if (a is Map<*, *> && b is Map<*, *>) {
            return a.size == b.size && a.all { (key, value) -> b.containsKey(key) && deepEquals(value, b[key]) }
        }
        return a == b
    }

    /** Hash consistent with [deepEquals]; null hashes to 0. */
    @JvmStatic
    fun deepHash(value: Any?): Int {
        return when (value) {
            null -> 0
            is ByteArray -> value.contentHashCode()
            is IntArray -> value.contentHashCode()
            is LongArray -> value.contentHashCode()
            is DoubleArray -> value.contentHashCode()
            is Array<*> -> value.fold(1) { acc, item -> 31 * acc + deepHash(item) }
            is List<*> -> value.fold(1) { acc, item -> 31 * acc + deepHash(item) }
            // Entry order must not matter, so the entry hashes are summed.
            is Map<*, *> -> value.entries.sumOf { (key, item) -> deepHash(key) xor deepHash(item) }
            else -> value.hashCode()
        }
    }
}
