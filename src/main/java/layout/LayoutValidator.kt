package layout

/**
 * Follows layout state changes; reset forgets what it has seen.
 */
interface LayoutValidator {
    fun reset()

    fun update(state: LayoutState, restorePosition: Boolean)
}
