package app.collect

/** Value builders by name, in insertion order. */
class EntryMap : LinkedHashMap<String, ValueBuilder>() {
    companion object {
        @JvmStatic
        fun create(): EntryMap = EntryMap()
    }
}
