package runtime

/** Settings of the event runtime. */
class RuntimeConfig {
    companion object {
        @JvmField
        val DEFAULT = RuntimeConfig()
    }
}
