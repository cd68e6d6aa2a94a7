package parts

import headers.HeaderBuilder

/** An unchangeable copy of the builder's headers, flat as name, value, name, value. */
class HeaderSnapshot(builder: HeaderBuilder) {
    @JvmField
    val namesAndValues: Array<String> = builder.entries.toTypedArray()
}
