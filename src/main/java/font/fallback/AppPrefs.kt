package font.fallback

import android.content.SharedPreferences

/**
 * Process-wide SharedPreferences handles (native "app_shared" and Flutter's
 * "FlutterSharedPreferences"), set up by MainActivity and PushHandler, plus the deep
 * equality/hash helpers the Pigeon data classes use.
 */
object AppPrefs {
    /** The native "app_shared" preferences. */
    @JvmField
    @Volatile
    var appSharedPrefs: SharedPreferences? = null

    /** Flutter's "FlutterSharedPreferences"; shared_preferences keys carry a "flutter." prefix. */
    @JvmField
    @Volatile
    var flutterSharedPrefs: SharedPreferences? = null

    // Other names callers use for the same two handles.
    var appShared: SharedPreferences?
        get() = appSharedPrefs
        set(value) { appSharedPrefs = value }
    val prefs: SharedPreferences? get() = appSharedPrefs
    val preferences: SharedPreferences? get() = appSharedPrefs
    val nativePrefs: SharedPreferences? get() = appSharedPrefs
    var flutterShared: SharedPreferences?
        get() = flutterSharedPrefs
        set(value) { flutterSharedPrefs = value }
    val flutterPrefs: SharedPreferences? get() = flutterSharedPrefs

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

    @JvmStatic
    fun equal(a: Any?, b: Any?): Boolean = deepEquals(a, b)

    @JvmStatic
    fun areEqual(a: Any?, b: Any?): Boolean = deepEquals(a, b)

    @JvmStatic
    fun hash(value: Any?): Int = deepHash(value)

    @JvmStatic
    fun hashCodeOf(value: Any?): Int = deepHash(value)
}
