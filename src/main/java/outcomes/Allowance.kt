package outcomes

import layout.LayoutState

/**
 * Decides whether something is allowed in the given layout state.
 */
interface Allowance {
    fun isAllowed(state: LayoutState): Boolean
}
