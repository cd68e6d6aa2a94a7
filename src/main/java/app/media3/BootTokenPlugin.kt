package app.media3

/** The monotonic clock's boot token where the device keeps no boot count. */
object BootTokenPlugin {
    /** A random id made once per process (SharedValues.cachedValue). */
    val cachedValue: String
        get() = SharedValues.cachedValue.value as String
}
