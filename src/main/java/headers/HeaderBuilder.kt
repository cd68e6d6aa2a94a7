package headers

/** Request headers being built, stored flat as name, value, name, value. */
class HeaderBuilder {
    @JvmField
    val entries: MutableList<String> = ArrayList(20)
}
