package app.support

/** Keys seeded into TypedHolder's symbol table; [defaultKey] is the type key of JSON objects. */
object SymbolKeys {
    @JvmField
    var defaultKey: String = "@type"
}
