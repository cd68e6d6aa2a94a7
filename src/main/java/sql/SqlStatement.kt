package sql

/** One SQL statement of a method call with its bound arguments; both may be absent. */
data class SqlStatement(
    val sql: String?,
    val arguments: List<*>?,
)
