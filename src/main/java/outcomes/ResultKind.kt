package outcomes

/**
 * The kind of a Result; NONE is the kind of an empty one.
 */
enum class ResultKind {
    NONE,
}
