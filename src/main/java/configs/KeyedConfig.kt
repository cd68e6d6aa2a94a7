package configs

/** Values by key; MultiHolder kind 18 keeps one and swaps it for filtered copies. */
class KeyedConfig(@JvmField val values: Map<Any?, Any?>) {
    companion object {
        @JvmField
        val EMPTY = KeyedConfig(emptyMap())
    }
}
