package strings

/** String building helpers. */
object StringParts {
    /** Appends the three parts to [builder] and returns its text. */
    @JvmStatic
    fun concat(builder: StringBuilder, first: String, second: String, third: String): String =
        builder.append(first).append(second).append(third).toString()
}
