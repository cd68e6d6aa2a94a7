package selection

/** Result of a selection: the chosen entry, if any, and its index in the model. */
class SelectionResult(private val selected: Any?, private val position: Int) {
    fun entry(): Any? = selected

    fun index(): Int = position
}
